package scala.annotation.effects

import scala.annotation.StaticAnnotation

/** SimpleIO effects */
class simpleNoIO extends StaticAnnotation
class simpleOutput extends StaticAnnotation
class simpleInput extends StaticAnnotation

/** DBAccess effects; an insert of several types nests them: @insert[$insert[A, $insert[B, C]]] */
class noAccess extends StaticAnnotation
class access extends StaticAnnotation
class insert[T] extends StaticAnnotation
trait $insert[A, B]

/** An effect that may be more than its other annotations say */
class unknown extends StaticAnnotation
