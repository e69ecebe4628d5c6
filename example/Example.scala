import scala.annotation.effects._

package models {
  case class User(name: String)
  object Users { def insert(u: User) = (); def all(): List[User] = Nil }
}

object Example {
  def greet(name: String) = "Hello, " + name                 // inferred: @simpleNoIO, @noAccess
  @simpleNoIO def ask() = greet(readLine())                    // error: reads input
  @noAccess def users() = models.Users.all()                   // error: accesses the database
  @insert[models.User] def add(u: models.User) = models.Users.insert(u)
}
