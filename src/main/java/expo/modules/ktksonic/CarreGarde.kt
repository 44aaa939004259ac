/*
 * Immutable data class grouping three Double values: x, y and cote.
 */
package expo.modules.ktksonic

data class CarreGarde(
  val x: Double,
  val y: Double,
  val cote: Double
)
