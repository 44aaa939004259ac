// Stand-in for Expo's records (expo.modules.kotlin.records): a JS object handed to a function is
// turned into the record, each @Field property taken from the key of its name.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
annotation class Field
