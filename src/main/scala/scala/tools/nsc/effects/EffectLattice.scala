package scala.tools.nsc
package effects

/**
 * The lattice of one effect domain. Effects are sets of terms with an unknown flag; the flag's
 * share of the lattice operations is defined here, the terms' share by each domain's lattice.
 */
abstract class EffectLattice {
  val global: Global

  /** An effect that may stand for more than its terms say. */
  trait WithUnknownEffect {
    def unknown: Boolean
  }
  type Effect <: WithUnknownEffect

  def bottom: Effect
  def unknown: Effect
  def default: Effect
  def lte(a: Effect, b: Effect): Boolean
  def join(a: Effect, b: Effect): Effect
  def getStrictPrivileges(eff: Effect): Effect

  /** Needed for a <= b: an unknown effect is below only an unknown one. */
  def lteUnknown(a: Effect, b: Effect): Boolean = !a.unknown || b.unknown
  def joinUnknown(a: Effect, b: Effect): Boolean = a.unknown || b.unknown
  def meetUnknown(a: Effect, b: Effect): Boolean = a.unknown && b.unknown
  def diffUnknown(a: Effect, b: Effect): Boolean = a.unknown && !b.unknown

  implicit class EffectOps(a: Effect) {
    def <=(b: Effect): Boolean = lte(a, b)
  }
}
