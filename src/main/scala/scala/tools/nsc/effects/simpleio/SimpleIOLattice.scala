package scala.tools.nsc.effects
package simpleio

/** The SimpleIO Effect Lattice implementation */
abstract class SimpleIOLattice extends EffectLattice {
  /**
   * Must be supplied through an early definition, as SimpleIODomain does, because the class body
   * refers to it.
   */
  val global: scala.tools.nsc.Global
  import global._

  /* ______   ________   ________  
   *| | \  \ |   _____| |   _____| 
   *| |  \  \|  |       |  |
   *| |   )  |  |_____  |  |
   *| |  /  /|   _____| |  |
   *| |_/  / |  |_____  |  |_____
   *|_____ /  |________| |________|
   * LATTICE ALGEBRA IMPLEMENTATION
   */

  lazy val simpleNoIOClass = global.rootMirror.getClassByName(global.newTypeName("scala.annotation.effects.simpleNoIO"))
  /**
   * Lazy, so the class lookup runs only at first use, not when the lattice is created.
   */
  lazy val simpleOutputClass = global.rootMirror.getClassByName(global.newTypeName("scala.annotation.effects.simpleOutput"))
  lazy val simpleInputClass = global.rootMirror.getClassByName(global.newTypeName("scala.annotation.effects.simpleInput"))
  
  lazy val nothingType = definitions.NothingClass.tpe

  type Effect = SimpleIOEffect

  /**
   * Equality compares tps, and the term classes keep reference equality, so two effects built
   * separately are unequal; compare effects with lte instead.
   */
  case class SimpleIOEffect(val tps: List[SimpleIOType] = Nil, override val unknown: Boolean = false) extends WithUnknownEffect {
    def this(tp: SimpleIOType) = this(List(tp))
    override def toString = (tps map ("@"+_.toString) mkString " ") + (if (unknown) "+?" else "")
  }  
  object SimpleIOEffect {
    def apply(tp: SimpleIOType) = new SimpleIOEffect(tp)
  }
  
  /**
   * Base class of the SimpleIO effect terms.
   */
  abstract class SimpleIOType {
    
    /** Less-Than-or-Equal relation on SimpleIOTypes. Defines a partial order. */
  	def lte(b: SimpleIOType): Boolean = b.getClass.isAssignableFrom(this.getClass)

    def lteCovariant(aTp: Type, bTp: Type) = aTp <:< bTp
    def lteContravariant(aTp: Type, bTp: Type) = bTp <:< aTp
    def lteInvariant(aTp: Type, bTp: Type) = aTp =:= bTp
    def lteCoContravariant(aTp: Type, bTp: Type) = aTp <:< bTp || bTp <:< aTp

  }
  
  /*
   * SimpleIOType E = NoIO | Output | Input
  */

  class SimpleIOSimpleNoIO extends SimpleIOType {
    /**
     * NoIO is the least term: it is below every term.
     */
    override def lte(b: SimpleIOType) = true
    override def toString = "simpleNoIO"
  }
  /**
   * unapply always returns true, so the pattern SimpleIOSimpleNoIO() amounts to a type test on the
   * scrutinee.
   */
  object SimpleIOSimpleNoIO {
    def apply() = new SimpleIOSimpleNoIO
    def unapply(a: SimpleIOSimpleNoIO) = true
  }
  
  /**
   * Output and Input use the class-based lte, so each is below only itself and neither is below
   * the other.
   */
  class SimpleIOSimpleOutput extends SimpleIOType {
    override def toString = "simpleOutput"
  }
  object SimpleIOSimpleOutput {
    def apply() = new SimpleIOSimpleOutput
    def unapply(a: SimpleIOSimpleOutput) = true
  }
  
  class SimpleIOSimpleInput extends SimpleIOType {
    override def toString = "simpleInput"
  }
  object SimpleIOSimpleInput {
    def apply() = new SimpleIOSimpleInput
    def unapply(a: SimpleIOSimpleInput) = true
  }
  
  /** The top element: output and input effects with unknown set to false */
  lazy val top: Effect = new SimpleIOEffect(List(new SimpleIOSimpleOutput, new SimpleIOSimpleInput))

  /** The bottom element: the NoIO effect with unknown set to false */
  lazy val bottom: Effect = new SimpleIOEffect(List(new SimpleIOSimpleNoIO))

  /** The unknown element: the NoIO effect with unknown set to true */
  lazy val unknown: Effect = new SimpleIOEffect(List(new SimpleIOSimpleNoIO), true)

  /** The default element: the bottom element */
  def default = bottom

  /** Class tag for effect type, useful for reflection */
  val ctEvidence: scala.reflect.ClassTag[Effect] = implicitly[scala.reflect.ClassTag[SimpleIOEffect]]

  /**
   * Checks the partial order on arguments of type 'T'.
   * @param aTp  a single element of type 'T'
   * @param bTps a set of elements of type 'T'
   * return true iff there exists an element 'bTp' in 'bTps' such that 'aTp <= bTp'
   */
  def lteOneTps[T](aTp: T, bTps: List[T], lteFunc: (T, T) => Boolean): Boolean =
    // An empty bTps gives false.
    bTps.exists(lteFunc(aTp, _))    

  /** Less-Than-or-Equal relation on Effect. Defines a partial order. */
  def lte(a: Effect, b: Effect): Boolean =
    (lteUnknown(a, b) && ((a.tps forall { lteOne(_, b) })))

  /** Less-Than-or-Equal relation on SimpleIOType element and Effect. */
  def lteOne(aTp: SimpleIOType, b: Effect): Boolean = aTp match {
    // A NoIO term is below any effect, even one with no terms.
    case SimpleIOSimpleNoIO() => true
    case _ =>
	    b.tps.exists {
	      (bTp) => aTp lte bTp
	    }
  }

  /** Less-Than-or-Equal relation on SimpleIOType elements. */
  def lteOneOne(aTp: SimpleIOType, bTp: SimpleIOType): Boolean =
    aTp lte bTp

  /**
   * Elimation of redundant types in the given sequence under the subtype relation.
   * Order of the elements of the argument list might not be preserved.
   */
  def elimSub(aTps: List[SimpleIOType]): List[SimpleIOType] = aTps match {
    case Nil => Nil
    case t :: ts => {
      // Terms below t are dropped, and t is kept only if no remaining term is above it. Example:
      // [NoIO, Output, Input] gives [Output, Input], and [Output, Output] gives [Output].
      val(subtypes, others) = ts partition { lteOneOne(_, t) }
      val rest = elimSub(others)
      if (rest.exists(lteOneOne(t, _))) rest else t::rest        
    }
  }

  /**
   * Revokes the given types from the given effect
   * WARNING: Linear cost w.r.t to the sizes of the effects.
   */
  def revoke(aTps: List[SimpleIOType], tps: List[SimpleIOType]): List[SimpleIOType] = (aTps /: tps)(revoke(_,_))
  def revoke(aTps: List[SimpleIOType], tp: SimpleIOType): List[SimpleIOType] =
        // Removes every term below tp, so revoking Output also removes NoIO.
        aTps filterNot {
          (aTp: SimpleIOType) => lteOneOne(aTp, tp)
        }

  /** Join operation on the Effect lattice ('or') */
  def join(a: Effect, b: Effect): Effect = {
    val tps = 
      // When one side is at most bottom, only the other side's terms are used, e.g. join(bottom,
      // [Input]) has terms [Input].
      if (a <= bottom) b.tps
      else if (b <= bottom) a.tps
      else {
        a.tps ++ b.tps
      }
    new SimpleIOEffect(elimSub(tps), joinUnknown(a, b))
  }

  /** Meet operation on the Effect lattice ('and') */
  def meet(a: Effect, b: Effect): Effect = {
    // Each side keeps only the terms below the other side, and terms of a covered by a term of b
    // are dropped to avoid duplicates. Example: meet([Output, Input], [Output]) gives [Output],
    // and meet([Input], [Output]) gives no terms.
    val keepA = a.tps filter { lteOne(_, b) }
    val keepB = b.tps filter { lteOne(_, a) }
    val aNotB = keepA filterNot { aTp =>
      keepB exists { bTp =>
        aTp lte bTp
      }
    }
    new SimpleIOEffect(aNotB ++ keepB, meetUnknown(a, b))
  }

  /** Set difference operation, useful to check that 'a - b <= 0' */
  def diff(a: Effect, b: Effect): Effect = {
    // keeping only effect terms of a that are not lower than any effect term of b
    val valid = a.tps filter { !lteOne(_, b) }
    // NoIO terms are below anything and so never survive. For example, diff([Output, Input],
    // [Output]) gives [Input], and diff(bottom, x) has no terms.
    new SimpleIOEffect(elimSub(valid), diffUnknown(a, b))
  }

  /* ______   _______       _______        ________   ____  ____   ________  _____        _____
   *| | \  \ |   ____|     |   __  \      |   _____| |    ||    | |   _____| \    \      /    /
   *| |  \  \|  |          |  |  \  \     |  |       |    ||    | |  |        \    \    /    / 
   *| |   )  |  |____      |  |__/  /     |  |       |    ||    | |  |____     \    \  /    /    
   *| |  /  /|   ____|     |   ____ /     |  |       |    ||    | |   ____|     \    \/    / 
   *| |_/  / |  |____      |  |           |  |_____  |    ||    | |  |____       \        /  
   *|_____ /  |_______|    |__|           |________| |____||____| |_______|       \__/\__/  
   * DERIVED METHOD IMPLEMENTATIONS
   */

  /** Returns a "stricter" effect: the same effect terms with unknown set to false. */
  def getStrictPrivileges(eff: Effect): Effect = new SimpleIOEffect(eff.tps)
  
}
