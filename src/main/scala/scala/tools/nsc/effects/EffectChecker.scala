package scala.tools.nsc
package effects

import plugins.PluginComponent
import scala.collection.mutable
import scala.reflect.internal.util.Position

/**
 * The phase of one effect domain. For every method of the run it computes the effect of the body,
 * reports an error where that is more than the method's effect, and annotates a method that
 * declares no effect with the one inferred, so that later runs read it from the class files.
 * The errors go to a buffer shared by the checkers, and the last one reports them all: scalac
 * runs no further phase after one that reports an error, which would hide the later domains'.
 */
class EffectChecker(val domain: EffectDomain, val phaseName: String, after: String,
                    errors: mutable.Buffer[(Position, String)], last: Boolean) extends PluginComponent {
  val global: domain.global.type = domain.global
  import global._
  import domain.lattice

  val runsAfter = List(after)
  override val runsBefore = List("patmat")

  def newPhase(prev: Phase): Phase = new StdPhase(prev) {
    override def run(): Unit = {
      super.run()
      if (last) {
        for ((pos, msg) <- errors) reporter.error(pos, msg)
        errors.clear()
      }
    }

    /** The methods defined in this run, and the effects computed for them so far. */
    lazy val defs: Map[Symbol, DefDef] =
      currentRun.units.flatMap(_.body collect { case dd: DefDef => dd.symbol -> dd }).toMap
    val effects = mutable.Map[Symbol, lattice.Effect]()

    def apply(unit: CompilationUnit): Unit = unit.body foreach {
      case dd: DefDef => methodEffect(dd)
      case _ =>
    }

    /** The effect that the annotations of a method's symbol and result type give, if any. */
    def annotatedEffect(sym: Symbol): Option[lattice.Effect] = {
      val annots = sym.initialize.annotations ++ sym.info.finalResultType.annotations
      val unknown = annots exists (_.atp.typeSymbol == domain.unknownClass)
      if (unknown || annots.exists(domain.annotationClasses contains _.atp.typeSymbol))
        Some(domain.parseAnnotationInfos(annots, if (unknown) lattice.unknown else lattice.default))
      else None
    }

    def latentEffect(sym: Symbol): lattice.Effect = defs get sym match {
      case Some(dd) => methodEffect(dd)
      case None => annotatedEffect(sym) getOrElse lattice.default
    }

    def methodEffect(dd: DefDef): lattice.Effect = effects.getOrElse(dd.symbol, {
      val sym = dd.symbol
      // A recursive call adds nothing to the effect that the rest of the body has.
      effects(sym) = lattice.bottom
      val outer = domain.currentMethod
      domain.currentMethod = sym
      val annotated = annotatedEffect(sym)
      val body = effectOf(dd.rhs)
      val declared = domain.updateEffect(dd, annotated getOrElse body, dd.tpt.tpe)
      val eff = domain.updateEffectDef(dd, declared, dd.tpt.tpe) getOrElse declared
      if (!lattice.lte(body, eff))
        errors += dd.pos -> s"effect mismatch;\n found   : $body\n required: $eff"
      if (annotated.isEmpty)
        sym.setAnnotations(sym.annotations ++ domain.toAnnotation(lattice.getStrictPrivileges(eff)))
      domain.currentMethod = outer
      effects(sym) = eff
      eff
    })

    def isCall(tree: Tree): Boolean = tree match {
      case _: Apply | _: TypeApply => true
      case _: Ident | _: Select =>
        tree.symbol != null && (tree.symbol.isMethod || tree.symbol.isModule && !tree.symbol.isPackage)
      case _ => false
    }

    /** The effect of a tree; a nested definition is checked on its own. */
    def effectOf(tree: Tree): lattice.Effect = tree match {
      case _: DefDef | _: ClassDef | _: ModuleDef => lattice.bottom
      case _ if isCall(tree) => domain.annotateEffect(tree) getOrElse {
        val treeInfo.Applied(fun, _, argss) = tree
        val receiver = fun match {
          case Select(qual, _) => effectOf(qual)
          case _ => lattice.bottom
        }
        val call = lattice.join(domain.updateEffect(tree, latentEffect(fun.symbol), tree.tpe), receiver)
        val eff = (call /: argss.flatten)((e, arg) => lattice.join(e, effectOf(arg)))
        domain.neededEffect(tree) getOrElse eff
      }
      case _ => (lattice.bottom /: tree.children)((e, child) => lattice.join(e, effectOf(child)))
    }
  }
}
