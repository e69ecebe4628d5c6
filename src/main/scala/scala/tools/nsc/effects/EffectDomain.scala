package scala.tools.nsc
package effects

/**
 * An effect domain: how its effects are read from annotations, written back as annotations and
 * computed from the trees of a method. The hooks are asked by EffectChecker.
 */
abstract class EffectDomain {
  val global: Global
  import global._

  val lattice: EffectLattice { val global: EffectDomain.this.global.type }
  type Effect = lattice.Effect

  /** The effect of a node, from the effect eff computed so far; rtpe is its result type. */
  def updateEffect(tree: Tree, eff: Effect, rtpe: Type): Effect
  /** Some effect when the node's effect is decided without looking into it. */
  def annotateEffect(tree: Tree): Option[Effect]
  /** Some effect that a method definition has instead of its declared one. */
  def updateEffectDef(tree: Tree, effect: Effect, rtpe: Type): Option[Effect]
  /** Some effect that a call has instead of the one computed for it. */
  def neededEffect(tree: Tree): Option[Effect]

  def annotationClasses: List[Symbol]
  def parseAnnotationInfos(annots: List[AnnotationInfo], default: => Effect): Effect
  def toAnnotation(eff: Effect): List[AnnotationInfo]

  lazy val unknownClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.unknown"))

  /** The method being checked, set by the checker before it asks the hooks. */
  var currentMethod: Symbol = NoSymbol

  /** The type without this domain's effect annotations and @unknown. */
  def removeAllEffectAnnotations(tpe: Type): Type =
    tpe filterAnnotations { annot =>
      val sym = annot.atp.typeSymbol
      sym != unknownClass && !(annotationClasses contains sym)
    }

  /** The full dotted path of a symbol, such as models.Users.insert. */
  def buildPath(sym: Symbol): String = sym.fullName

  /** Whether the path of the method being checked contains a match of the regex pattern. */
  def within(tree: Tree, pattern: String): Boolean =
    pattern.r.findFirstIn(buildPath(currentMethod)).isDefined
}
