/*
 * Compiles small programs with the plugin loaded by -Xplugin and compares the reported errors with
 * the expected mismatch messages. Errors come back from compile as "line:column: message" strings,
 * and mismatch builds the expected ones. Cases cover both domains, effects read back from an
 * earlier compile's class files, recursion and @unknown.
 */
package scala.tools.nsc
package effects

import java.nio.file.Files
import org.junit.Assert._
import org.junit.Test
import reporters.StoreReporter
import scala.reflect.internal.util.BatchSourceFile

class EffectsPluginTest {
  /**
   * Location of the code holding EffectsPlugin, so the compiler loads the plugin built with these
   * tests.
   */
  val pluginPath = classOf[EffectsPlugin].getProtectionDomain.getCodeSource.getLocation.getPath

  /** Compiles code with the plugin loaded by -Xplugin; gives the output folder and the errors. */
  def compile(code: String, classpath: String = ""): (String, List[String]) = {
    val settings = new Settings
    settings.usejavacp.value = true
    settings.plugin.value = List(pluginPath)
    settings.classpath.value = classpath
    // A new temporary folder per compile lets one compile's class files serve as the classpath of
    // a later one.
    settings.outdir.value = Files.createTempDirectory("effects").toString
    val reporter = new StoreReporter(settings)
    val global = new Global(settings, reporter)
    new global.Run().compileSources(List(new BatchSourceFile("Test.scala", code)))
    // Sorting puts the errors of both phases in source order; unsorted, the simple I/O errors,
    // buffered first, would come before the database ones.
    val errors = reporter.infos.toList filter (_.severity == reporter.ERROR) sortBy (_.pos.line)
    (settings.outdir.value, errors map (e => s"${e.pos.line}:${e.pos.column}: ${e.msg}"))
  }

  /**
   * The column is that of the method's name, e.g. 5:19 for bad in the simple I/O test.
   */
  def mismatch(line: Int, column: Int, found: String, required: String) =
    s"$line:$column: effect mismatch;\n found   : $found\n required: $required"

  @Test def simpleIOChecking(): Unit = {
    val (_, errors) = compile("""import scala.annotation.effects._
      |object Console2 { def fakePrint(s: String) = (); def readM() = "m"; def fff() = 1 }
      |object IO {
      |  import Console2._
      |  @simpleNoIO def bad() = readLine()
      |  @simpleInput def ok() = readLine()
      |  @simpleNoIO def p() = fakePrint("hi")
      |  @simpleNoIO def f() = fff()
      |  def inferred() = { fakePrint("a"); readM() }
      |  @simpleOutput def c() = inferred()
      |  @simpleOutput def arg() = fakePrint(readM())
      |  @simpleNoIO def outer() = { class Inner { def r() = readLine() }; new Inner; 1 }
      |}""".stripMargin)
    // The unannotated inferred is not reported; its inferred @simpleOutput @simpleInput is what c
    // is checked against. In arg the argument's effect joins the call's. outer passes because the
    // readLine inside Inner belongs to a nested definition, which counts as no effect.
    assertEquals(List(
      mismatch(5, 19, "@simpleInput", "@simpleNoIO"),
      mismatch(7, 19, "@simpleOutput", "@simpleNoIO"),
      mismatch(8, 19, "@simpleInput", "@simpleNoIO"),
      mismatch(10, 21, "@simpleOutput @simpleInput", "@simpleOutput"),
      mismatch(11, 21, "@simpleOutput @simpleInput", "@simpleOutput")), errors)
  }

  @Test def dbAccessChecking(): Unit = {
    val (_, errors) = compile("""import scala.annotation.effects._
      |package models {
      |  case class User(name: String); case class Order(id: Int)
      |  object Users { def insert(u: User) = (); def all(): List[User] = Nil }
      |  object Orders { def insert(o: Order) = () }
      |  object Teams { def insert(us: List[User]) = () }
      |}
      |package scala.slick.backend { object Session { def run() = 1 } }
      |package views.html {
      |  object leaky { def apply() = models.Users.all().toString }
      |  object layout { def main(s: String) = s }
      |}
      |package controllers {
      |  import models._
      |  object EffectController {
      |    @access def orders() = Orders.insert(Order(1))
      |    @insert[Order] def viaService(o: Order) = Service.save(o)
      |  }
      |  object Service { def save(o: Order) = Orders.insert(o) }
      |}
      |package app {
      |  import models._
      |  object Db {
      |    @noAccess def list() = Users.all()
      |    @access def add(u: User) = Users.insert(u)
      |    @insert[User] def addUser(u: User) = Users.insert(u)
      |    @insert[User] def addOrder(o: Order) = Orders.insert(o)
      |    @insert[$insert[User, Order]] def both(u: User, o: Order) = { Users.insert(u); Orders.insert(o) }
      |    @insert[List[User]] def team(us: List[User]) = Teams.insert(us)
      |    @noAccess def slick() = scala.slick.backend.Session.run()
      |    @noAccess def page() = views.html.layout.main("x")
      |    @simpleNoIO def ask() = readLine()
      |  }
      |}""".stripMargin)
    // The add and addOrder errors follow from the lattice: an insert is not below @access, and an
    // Order insert is not below @insert[User]. both passes because the nested $insert covers each
    // type. The ask error comes from the simple I/O phase.
    assertEquals(List(
      mismatch(10, 22, "@access", "@noAccess"),
      mismatch(16, 17, "@access @insert[models.User]", "@access"),
      mismatch(24, 19, "@access", "@noAccess"),
      mismatch(25, 17, "@insert[models.User]", "@access"),
      mismatch(27, 23, "@insert[models.Order]", "@insert[models.User]"),
      mismatch(30, 19, "@access", "@noAccess"),
      mismatch(32, 21, "@simpleInput", "@simpleNoIO")), errors)
  }

  @Test def inferenceIsReadBackInALaterRun(): Unit = {
    val (lib, libErrors) = compile("object Lib { def ask() = readLine(); def quiet() = 1 }")
    assertEquals(Nil, libErrors)
    val (_, errors) = compile("""import scala.annotation.effects._
      |object Use { @simpleNoIO def f() = Lib.ask(); @simpleNoIO def g() = Lib.quiet() }""".stripMargin, lib)
    assertEquals(List(mismatch(2, 30, "@simpleInput", "@simpleNoIO")), errors)
  }

  @Test def unknownAndRecursion(): Unit = {
    val (_, errors) = compile("""import scala.annotation.effects._
      |object Rec {
      |  @simpleInput def loop(n: Int): Int = if (n > 0) { readInt(); loop(n - 1) } else 0
      |  @simpleNoIO def callsLoop() = loop(3)
      |  @simpleInput @unknown def u() = readLine()
      |  @simpleInput def callsU() = u()
      |  @unknown def v() = readLine()
      |}""".stripMargin)
    assertEquals(List(
      mismatch(4, 19, "@simpleInput", "@simpleNoIO"),
      mismatch(6, 20, "@simpleInput+?", "@simpleInput"),
      mismatch(7, 16, "@simpleInput", "@simpleNoIO+?")), errors)
  }
}
