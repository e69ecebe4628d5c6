/*
 * Maps database-access effects between compiler trees, effect annotations and the lattice values
 * built by DBAccessLattice. parseAnnotationInfos reads @access, @insert and @noAccess annotations
 * into one joined effect, and toAnnotation turns an effect back into annotations, nesting several
 * insert types in $insert. updateEffect picks an effect for calls and method definitions by
 * matching regexes against the symbol's path from buildPath. annotateEffect gives a fixed effect
 * to model inserts made inside controllers.EffectController.
 */
package scala.tools.nsc
package effects
package dbaccess

abstract class DBAccessDomain extends EffectDomain {
  /**
   * The early initializer assigns global before DBAccessLattice's body runs, so the lattice's own
   * import of global and its lazy symbol lookups see the same compiler instance as this domain.
   */
  lazy val lattice: DBAccessLattice { val global: DBAccessDomain.this.global.type } =
    new { val global: DBAccessDomain.this.global.type = DBAccessDomain.this.global }
      with DBAccessLattice
  import global._
  import lattice._

  /**
   * Only annotations whose type symbol is one of these three are read as effects; all others are
   * ignored by parseAnnotationInfos.
   */
  lazy val annotationClasses: List[Symbol] =
    List(accessClass, insertClass, noAccessClass)

  lazy val barInsertTrait =
    rootMirror.getClassByName(newTypeName("scala.annotation.effects.$insert"))

  /**
   * Returns default (a by-name argument) when no effect annotation is present; otherwise it joins
   * each annotation onto bottom, copying the unknown flag from default.
   */
  def parseAnnotationInfos(annots: List[AnnotationInfo], default: => Effect) = {
    // take the effect annotations into account
    val anns = annots filter (annot => annotationClasses contains annot.atp.typeSymbol)
    if (anns.isEmpty) default
    else {
      // Undoes toType: $insert[A, $insert[B, C]] gives List(A, B, C); any other type, generic or
      // not, stays whole.
      def exceptionsOf(tp: Type): List[Type] = tp match {
        case TypeRef(pre, sym, args) if sym == barInsertTrait => args flatMap exceptionsOf
        case _ => List(tp)
      }
      (bottom /: anns) { (eff, annot) =>
        val sym = annot.atp.typeSymbol
        val tp =
          if (sym == accessClass)
            DBAccessAccess()
          else if (sym == insertClass)
            annot.atp match {
              // An @insert annotation is expected to carry exactly one type argument, which may be
              // a $insert chain holding several types.
              case TypeRef(pre, sym, List(arg)) =>
                DBAccessInsert(exceptionsOf(arg))
            }
          else
            DBAccessNoAccess()
        join(eff, DBAccessEffect(List(tp), default.unknown))
      }
    }
  }

  /**
   * Inverse of parseAnnotationInfos: one annotation per type in the effect, plus an unknownClass
   * annotation when the unknown flag is set.
   */
  def toAnnotation(eff: Effect): List[AnnotationInfo] = {
    def toAnnotationInfo(eff: DBAccessType): AnnotationInfo = eff match {
      case DBAccessAccess() =>
        AnnotationInfo(accessClass.tpe, Nil, Nil)
      case DBAccessInsert(tps) =>
        AnnotationInfo(
          typeRef(insertClass.tpe.prefix, insertClass, List(toType(tps))),
          Nil, Nil)
      case DBAccessNoAccess() =>
        AnnotationInfo(noAccessClass.tpe, Nil, Nil)
    }
    // Builds a right-nested chain, e.g. List(A, B, C) gives $insert[A, $insert[B, C]]; an empty
    // list gives Nothing and a single type is returned as is.
    def toType(eff: List[Type]): Type = eff match {
      case Nil =>
        nothingType
      case List(x) => x
      case x :: xs =>
        typeRef(barInsertTrait.tpe.prefix, barInsertTrait, List(x, toType(xs)))
    }
    val l = eff.tps map toAnnotationInfo
    if (eff.unknown)
      l ++ List(AnnotationInfo(unknownClass.tpe, Nil, Nil))
    else
      l
  }

  /**
   * The return type is cleared of effect annotations before the new effect is chosen; trees that
   * are neither applications, method or module references (packages excluded) nor definitions keep
   * eff unchanged.
   */
  override def updateEffect(tree: Tree, eff: Effect, rtpe: Type): Effect = {
    def obtainApply: Effect = {
      // Applied splits the tree into the core function, its type arguments and its argument lists;
      // the argument types are flattened into one list.
      val treeInfo.Applied(fun, tparams, vparamss) = tree
      val targs = tparams map (_.tpe)
      val argss = vparamss.flatten map (_.tpe)
      obtainCall("call", tree, fun, targs, argss)
    }
    def obtainDef: Effect = {
      val targs = tree.symbol.typeParams map (_.tpe)
      val DefDef(_, _, _, vparamss, _, _) = tree
      // For a definition the parameter types come from the parameter symbols, not from the
      // argument trees used for calls.
      val argss = vparamss.flatten map (_.symbol.tpe)
      obtainCall("def", tree, tree, targs, argss)
    }
    def obtainCall(operation: String, tree: Tree, fun: Tree, genericParams: List[Type], params: List[Type]): Effect = {
      // the effect is chosen by the path of the symbol, later rules take precedence
      val eff1 = if( operation.equals("def") && "views\\.html\\..*\\.apply$".r.findAllIn(buildPath(fun.symbol)).hasNext) DBAccessEffect(List(DBAccessNoAccess())) else eff
      val eff2 = if( operation.equals("call") && "scala\\.slick\\.backend\\..*\\.[^.]*$".r.findAllIn(buildPath(fun.symbol)).hasNext ) DBAccessEffect(List(DBAccessAccess())) else eff1
      val eff3 = if( operation.equals("def") && "models\\.[^.]*$".r.findAllIn(buildPath(fun.symbol)).hasNext ) DBAccessEffect(List(DBAccessNoAccess())) else eff2
      // A call to models.Users.insert matches this rule and gets access, then the insert rule
      // below overrides it.
      val eff4 = if( operation.equals("call") && "models\\..*\\.[^.]*$".r.findAllIn(buildPath(fun.symbol)).hasNext ) DBAccessEffect(List(DBAccessAccess())) else eff3
      val eff5 = if( operation.equals("call") && "views\\.html\\..*\\.main$".r.findAllIn(buildPath(fun.symbol)).hasNext ) DBAccessEffect(List(DBAccessNoAccess())) else eff4
      // The insert effect uses the widened type of the first argument; with no arguments the
      // previous rule's result (access) stays.
      val eff6 = if( operation.equals("call") && "models\\..*\\.insert$".r.findAllIn(buildPath(fun.symbol)).hasNext ) params.lift(0).map(p => DBAccessEffect(List(DBAccessInsert(List(p.widen))))).getOrElse(eff5) else eff5

      eff6
    }
    removeAllEffectAnnotations(rtpe)
    tree match {
      case _: Apply | _: TypeApply                                         => obtainApply
      case _: Ident | _: Select if tree.symbol != null && tree.symbol.isMethod => obtainApply
      case _: Ident | _: Select if tree.symbol != null && tree.symbol.isModule && !tree.symbol.isPackage   => obtainApply
      case _: DefDef                                                        => obtainDef
      case _                                                                => eff
    }
  }

  /**
   * Yields an annotation effect only for calls to a models insert method made where within(tree,
   * controllers.EffectController) holds: access plus insert of models.User; every other tree gives
   * None.
   */
  override def annotateEffect(tree: Tree): Option[Effect] = {
    def annotateApply: Option[Effect] = {
      val treeInfo.Applied(fun, tparams, vparamss) = tree
      val targs = tparams map (_.tpe)
      val argss = vparamss.flatten map (_.tpe)
      annotateCall("call", tree, fun, targs, argss)
    }
    def annotateDef = {
      val targs = tree.symbol.typeParams map (_.tpe)
      val DefDef(_, _, _, vparamss, _, _) = tree
      val argss = vparamss.flatten map (_.symbol.tpe)
      annotateCall("def", tree, tree, targs, argss)
    }
    def annotateCall(operation: String, tree: Tree, fun: Tree, genericParams: List[Type], params: List[Type]): Option[Effect] = {
      val eff1 = if( (operation.equals("call") && "models\\..*\\.insert$".r.findAllIn(buildPath(fun.symbol)).hasNext) & (within(tree, "controllers\\.EffectController")) ) params.lift(0).map(p => DBAccessEffect(List(DBAccessAccess(), DBAccessInsert(List(rootMirror.getClassByName(newTypeName("models.User")).tpe))))) else None
      eff1
    }
    tree match {
      case _: Apply | _: TypeApply                                         => annotateApply
      case _: Ident | _: Select if tree.symbol != null && tree.symbol.isMethod => annotateApply
      case _: Ident | _: Select if tree.symbol != null && tree.symbol.isModule && !tree.symbol.isPackage   => annotateApply
      case _: DefDef                                                        => annotateDef
      case _                                                                => None
    }
  }

  override def updateEffectDef(tree: Tree, effect: Effect, rtpe: Type): Option[Effect] = {
    def updateDefEffect: Option[Effect] = {
      val fun = tree
      val tparams = tree.symbol.typeParams
      val DefDef(_, _, _, vparamss, _, rhs) = tree
      val effs = List()
      if (effs.length > 0)
        Some((bottom /: effs) { (feff, eff) => join(feff, eff) })
      else
        None
    }
    tree match {
      case _: DefDef => updateDefEffect
      case _         => None
    }
  }

  override def neededEffect(tree: Tree): Option[Effect] = {
    def neededApplyEffect: Option[Effect] = {
      tree match {
        case treeInfo.Applied(fun, targs, argss) =>
          val effs = List()
          if(effs.length > 0)
            Some((bottom /: effs) { (feff, eff) => join(feff, eff) })
          else
            None
      }
    }
    tree match {
      case _: Apply | _: TypeApply                                         => neededApplyEffect
      case _: Ident | _: Select if tree.symbol != null && tree.symbol.isMethod => neededApplyEffect
      case _: Ident | _: Select if tree.symbol != null && tree.symbol.isModule && !tree.symbol.isPackage   => neededApplyEffect
      case _                                                                => None
    }
  }
}
