/*
 * Defines the database-access effect lattice: an effect is a list of access kinds (access, insert
 * of some types, noAccess) plus an unknown flag. Ordering works per kind: noAccess is below
 * everything, access is below access, and insert[A] is below insert[B] when each type in A is a
 * subtype of some type in B. join concatenates and then prunes implied kinds with elimSub, meet
 * keeps the kinds that lie below the other effect, and diff keeps those that do not. bottom is a
 * lone noAccess and top is access together with insert of Any.
 */
package scala.tools.nsc
package effects
package dbaccess

import scala.reflect.ClassTag

abstract class DBAccessLattice extends EffectLattice {
  val global: Global
  import global._

  lazy val accessClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.access"))
  lazy val insertClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.insert"))
  lazy val noAccessClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.noAccess"))
  lazy val nothingType = definitions.NothingClass.tpe

  type Effect = DBAccessEffect

  /**
   * ClassTag evidence for the concrete Effect type, taken while Effect is bound to DBAccessEffect.
   */
  val ctEvidence = implicitly[ClassTag[Effect]]

  case class DBAccessEffect(tps: List[DBAccessType] = Nil, override val unknown: Boolean = false) extends WithUnknownEffect {
    def this(tp: DBAccessType) =
      this(List(tp))
    override def toString =
      // Renders e.g. "@access @insert[A|B]+?", where "+?" marks the unknown flag.
      tps.map("@" + _.toString).mkString(" ") + (if (unknown) "+?" else "")
  }

  abstract class DBAccessType {
    /**
     * Default order by class: b must be the same class as this or a superclass, so access is below
     * access only.
     */
    def lte(b: DBAccessType) = b.getClass.isAssignableFrom(this.getClass)
    def lteCovariant(aTp: Type, bTp: Type) = aTp <:< bTp
    def lteContravariant(aTp: Type, bTp: Type) = bTp <:< aTp
    def lteInvariant(aTp: Type, bTp: Type) = aTp =:= bTp
    def lteCoContravariant(aTp: Type, bTp: Type) = aTp <:< bTp || bTp <:< aTp
  }
  object DBAccessEffect {
    def apply(tp: DBAccessType): DBAccessEffect =
      new DBAccessEffect(tp)
  }

  def lteOneTps[T](aTp: T, bTps: List[T], lteFunc: (T, T) => Boolean) =
    bTps exists (bTp => lteFunc(aTp, bTp))

  class DBAccessAccess extends DBAccessType {
    override def toString =
      "access"
  }
  object DBAccessAccess {
    def apply() = new DBAccessAccess()
    def unapply(a: DBAccessAccess) = true
  }

  class DBAccessInsert(val tps: List[Type]) extends DBAccessType {
    override def lte(b: DBAccessType) = b match {
      case that: DBAccessInsert =>
        // Covariant: insert[String] is below insert[Any, Int] because String <:< Any.
        this.tps forall (lteOneTps(_, that.tps, lteCovariant))
      case _ => false
    }
    override def toString =
      "insert[" + tps.map(_.toString).mkString("|") + "]"
  }
  object DBAccessInsert {
    def apply(tps: List[Type]) = new DBAccessInsert(tps)
    def unapply(e: DBAccessInsert): Option[List[Type]] = Some(e.tps)
  }

  class DBAccessNoAccess extends DBAccessType {
    override def lte(b: DBAccessType) = true
    override def toString =
      "noAccess"
  }
  object DBAccessNoAccess {
    def apply() = new DBAccessNoAccess()
    def unapply(a: DBAccessNoAccess) = true
  }

  /**
   * Every insert is below insert[Any], since each type conforms to Any, which makes this the
   * greatest effect.
   */
  lazy val top: Effect = DBAccessEffect(List(DBAccessAccess(), DBAccessInsert(List(definitions.AnyClass.tpe))))
  lazy val bottom: Effect = DBAccessEffect(List(DBAccessNoAccess()))
  lazy val unknown: Effect = DBAccessEffect(List(DBAccessNoAccess()), true)
  def default = bottom

  def lte(a: Effect, b: Effect): Boolean =
    lteUnknown(a, b) && (a.tps forall (lteOne(_, b)))

  def lteOne(aTp: DBAccessType, b: Effect): Boolean =
    aTp match {
      // noAccess is below any effect, even one with an empty type list.
      case DBAccessNoAccess() =>
        true
      case _ =>
        b.tps exists (bTp => aTp.lte(bTp))
    }

  def lteOneOne(aTp: DBAccessType, bTp: DBAccessType): Boolean =
    aTp.lte(bTp)

  /**
   * Eliminate all tps that are implied by other tps.
   */
  def elimSub(aTps: List[DBAccessType]): List[DBAccessType] = aTps match {
    case Nil =>
      Nil
    case t :: ts =>
      // Kinds in ts below t are dropped, and t itself is dropped when a later kept kind covers it:
      // [insert[String], insert[Any]] keeps only insert[Any].
      val (subtypes, others) = ts partition (lteOneOne(_, t))
      val rest = elimSub(others)
      if (rest exists (lteOneOne(t, _))) rest else t :: rest
  }

  // revoke lattice operation
  def revoke(aTps: List[DBAccessType], tps: List[DBAccessType]): List[DBAccessType] =
    (aTps /: tps)(revoke(_, _))
  def revoke(aTps: List[DBAccessType], tp: DBAccessType): List[DBAccessType] =
    aTps filterNot (lteOneOne(_, tp))

  // join lattice operation
  def join(a: Effect, b: Effect): Effect = {
    val tps =
      // When one side is no higher than bottom its noAccess entry is not carried into the result
      // next to real accesses.
      if (a <= bottom)
        b.tps
      else if (b <= bottom)
        a.tps
      else
        a.tps ++ b.tps
    DBAccessEffect(elimSub(tps), joinUnknown(a, b))
  }

  // meet lattice operation
  def meet(a: Effect, b: Effect): Effect = {
    val keepA = a.tps filter (lteOne(_, b))
    val keepB = b.tps filter (lteOne(_, a))
    // drop the types of a that are already covered by a kept type of b
    val aNotB = keepA filterNot (aTp => keepB exists (bTp => aTp lte bTp))
    DBAccessEffect(aNotB ++ keepB, meetUnknown(a, b))
  }

  // diff lattice operation
  def diff(a: Effect, b: Effect): Effect = {
    // [a] -- [b] = [a' | a' <- a, a' not<= b]
    val valid = a.tps filter (!lteOne(_, b))
    // E.g. [access, insert[String]] minus [access] gives [insert[String]].
    DBAccessEffect(elimSub(valid), diffUnknown(a, b))
  }

  def getStrictPrivileges(eff: Effect): Effect = {
    // Keeps the kinds but resets unknown to false through the constructor's default.
    DBAccessEffect(eff.tps)
  }

}
