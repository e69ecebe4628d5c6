/*
 * Checks order, join, meet, difference, revoke and strict privileges of the simple I/O and
 * database lattices by comparing results or their printed form. Both lattices share one compiler,
 * whose String and Any types are used in the insert effects.
 */
package scala.tools.nsc
package effects

import org.junit.Assert._
import org.junit.Test
import reporters.StoreReporter

object EffectLatticeTest {
  /**
   * A Run is started before the lattices or types such as StringTpe are used.
   */
  val global: Global = {
    val settings = new Settings
    settings.usejavacp.value = true
    val g = new Global(settings, new StoreReporter(settings))
    new g.Run
    g
  }
  /**
   * The early initializer sets global before the lattice trait's body runs, so members built from
   * it see this compiler.
   */
  val io = new { val global: EffectLatticeTest.global.type = EffectLatticeTest.global } with simpleio.SimpleIOLattice
  val db = new { val global: EffectLatticeTest.global.type = EffectLatticeTest.global } with dbaccess.DBAccessLattice
}

class EffectLatticeTest {
  import EffectLatticeTest._
  import global.definitions.{AnyTpe, StringTpe}
  import io.{SimpleIOEffect, SimpleIOSimpleInput => Input, SimpleIOSimpleNoIO => NoIO, SimpleIOSimpleOutput => Output}
  import db.{DBAccessAccess => Access, DBAccessEffect, DBAccessInsert => Insert}

  val output = SimpleIOEffect(Output())
  val input = SimpleIOEffect(Input())
  val both = SimpleIOEffect(List(Output(), Input()))
  val access = DBAccessEffect(Access())
  def insert(tps: global.Type*) = DBAccessEffect(Insert(tps.toList))

  @Test def lte(): Unit = {
    assertTrue(io.lte(io.bottom, output))
    assertTrue(io.lte(output, both))
    assertFalse(io.lte(output, input))
    assertFalse(io.lte(both, output))
    assertFalse(io.lte(io.top, io.unknown))
    assertFalse(db.lte(db.top, db.unknown))
    // Both sides carry the unknown flag and no terms are below Input, so this holds; the next
    // assertion fails because a flagged effect is not below an unflagged one.
    assertTrue(io.lte(io.unknown, SimpleIOEffect(List(Input()), true)))
    assertFalse(io.lte(SimpleIOEffect(List(Input()), true), io.bottom))
    // An insert of a type is below an insert of its supertype, since String <: Any.
    assertTrue(db.lte(insert(StringTpe), insert(AnyTpe)))
    assertFalse(db.lte(insert(AnyTpe), insert(StringTpe)))
    assertFalse(db.lte(insert(StringTpe), access))
    assertFalse(db.lte(access, insert(AnyTpe)))
  }

  @Test def join(): Unit = {
    assertEquals("@simpleInput", io.join(io.bottom, input).toString)
    assertEquals("@simpleOutput @simpleInput", io.join(output, both).toString)
    // The "+?" suffix prints the unknown flag; the join keeps output's term and takes unknown's
    // flag.
    assertEquals("@simpleOutput+?", io.join(output, io.unknown).toString)
    assertEquals("@access @insert[Any]", db.join(db.join(insert(StringTpe), access), insert(AnyTpe)).toString)
  }

  @Test def meet(): Unit = {
    assertEquals("@simpleOutput", io.meet(both, output).toString)
    assertEquals("", io.meet(input, output).toString)
    // The flag survives a meet only when both sides have it, so this result is unflagged.
    assertEquals("@simpleInput", io.meet(SimpleIOEffect(List(Input()), true), both).toString)
    assertEquals("@insert[String]", db.meet(insert(AnyTpe), insert(StringTpe)).toString)
  }

  @Test def diff(): Unit = {
    assertEquals("@simpleInput", io.diff(both, output).toString)
    assertEquals("", io.diff(io.bottom, input).toString)
    assertEquals("@simpleInput+?", io.diff(SimpleIOEffect(List(Input()), true), output).toString)
    // A difference keeps the flag only when the subtracted effect lacks it, so here it is dropped.
    assertEquals("@simpleInput", io.diff(SimpleIOEffect(List(Input()), true), io.unknown).toString)
    assertEquals("@access", db.diff(db.join(access, insert(StringTpe)), insert(AnyTpe)).toString)
  }

  @Test def revoke(): Unit = {
    assertEquals("List(simpleInput)", io.revoke(List(NoIO(), Output(), Input()), List(Output())).toString)
    assertEquals("List(access)", db.revoke(List(Access(), Insert(List(StringTpe))), List(Insert(List(AnyTpe)))).toString)
  }

  @Test def strictPrivilegesDropTheFlag(): Unit = {
    assertEquals("@simpleNoIO", io.getStrictPrivileges(io.unknown).toString)
    assertEquals("@noAccess", db.getStrictPrivileges(db.unknown).toString)
  }
}
