package expo.modules.ktksonic

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** Ce que le JS passe à preparerTrames. */
class OptionsTrames : Record {
    @Field var source: String = ""
    @Field var debutMs: Double = 0.0
    @Field var finMs: Double = 0.0
    @Field var carre: OptionsCarre? = null
    @Field var cote: Int = 256
    @Field var ips: Int = 10
}

/** Le carré gardé de chaque image, en pixels de l'image. */
class OptionsCarre : Record {
    @Field var x: Double = 0.0
    @Field var y: Double = 0.0
    @Field var cote: Double = 0.0
}

/** Ce que le JS passe à extraireSon : volume en pour cent, débit en bit/s. */
class OptionsSon : Record {
    @Field var source: String = ""
    @Field var debutMs: Double = 0.0
    @Field var finMs: Double = 0.0
    @Field var fonduEntreeMs: Double = 0.0
    @Field var fonduSortieMs: Double = 0.0
    @Field var volume: Int = 100
    @Field var debit: Int = 128_000
}
