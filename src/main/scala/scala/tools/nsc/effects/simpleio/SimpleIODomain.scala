package scala.tools.nsc.effects
package simpleio

/** The SimpleIO Effect System domain */
abstract class SimpleIODomain extends EffectDomain { self =>  
  import global._

  /**
   * The early definition sets global before SimpleIOLattice initializes, and the refinement makes
   * the lattice's types the same path-dependent types as this domain's, so Trees, Types and
   * Symbols pass between them.
   */
  lazy val lattice: SimpleIOLattice { val global: self.global.type } = new { val global: self.global.type = self.global } with SimpleIOLattice
  import lattice._
  
  lazy val annotationClasses: List[Symbol] = List(simpleNoIOClass, simpleOutputClass, simpleInputClass)
  
  /**
   * Only the three SimpleIO annotation classes count; any other annotation is ignored. With none,
   * the by-name default is returned. Otherwise the terms are joined starting from bottom, and the
   * unknown flag is copied from default, which is evaluated once per matching annotation.
   */
  def parseAnnotationInfos(annots: List[AnnotationInfo], default: =>Effect): Effect = {
    val anns = annots filter (annotationClasses contains _.atp.typeSymbol)
    if (anns.isEmpty) default
    else {
      (bottom /: anns) { (eff, annot) =>
	      val effect = annot match {
          case _ if annot.atp.typeSymbol == simpleNoIOClass => SimpleIOSimpleNoIO()
          case _ if annot.atp.typeSymbol == simpleOutputClass => SimpleIOSimpleOutput()
          // The filter above leaves only simpleInputClass to reach this case.
          case _ => SimpleIOSimpleInput()
	      }
	      // Example: @simpleOutput and @simpleInput give join(join(bottom, Output), Input), whose
	      // terms are [Output, Input].
	      join(eff, SimpleIOEffect(List(effect), default.unknown))
      }
    }
  }
  
  /**
   * Produces one annotation per effect term, in the order of eff.tps; an unknown effect adds an
   * unknownClass annotation at the end.
   */
  def toAnnotation(eff: Effect): List[AnnotationInfo] = {
    def exceptionsOf(tp: Type): List[Type] = tp match {
      case TypeRef(_, _, args) if args.size > 0 => args flatMap exceptionsOf
      case _ => List(tp)
    }

    def toAnnotationInfo(eff: SimpleIOType): AnnotationInfo = eff match {
	    case SimpleIOSimpleNoIO() => AnnotationInfo(simpleNoIOClass.tpe, Nil, Nil)
      case SimpleIOSimpleOutput() => AnnotationInfo(simpleOutputClass.tpe, Nil, Nil)
      case SimpleIOSimpleInput() => AnnotationInfo(simpleInputClass.tpe, Nil, Nil)
    }

    // Builds a right-nested type application of 'barTrait' over the given types
    def toType(eff: List[Type], barTrait: Symbol): Type = eff match {
      case Nil => nothingType
      case x :: Nil => x
      case x :: xs => typeRef(barTrait.tpe.prefix, barTrait, List(x, toType(xs, barTrait)))
    }
    
    val l = (eff.tps map toAnnotationInfo)
    if (eff.unknown) l ++ List(AnnotationInfo(unknownClass.tpe, Nil, Nil)) else l
  }
  
  /**
   * Updates the current effect of a specific tree which is called 'covering effect'.
   * 
   * 'eff' parameter specifies the current covering effect which is gradually built
   * by joining the minimal effects of single nodes while traversing the tree.
   * 'rtpe' is the type of the result of the expression described by the tree node.
   * 
   * This method returns 'eff' if the node has no specific effect, otherwise it computes the
   * new covering effect.
   */
  override def updateEffect(tree: Tree, eff: Effect, rtpe: Type): Effect = {
    // Filter out all the effect annotations from the result type 'rtpe'.
    // When computing effects of expressions, these annotations should be ignored,
    // only the effect specified by the EffectDomain implementation should be used.
    val resultType = removeAllEffectAnnotations(rtpe)
    
    /**
     * Code to compute the covering effect of an operation.
     * 
     * The operation is described by a tree and the function tree 'fun'.
     * 'tparams' and 'vparamss' can be used to retrieve the types of the
     * type parameters and regular parameters of the tree.
     * In case of nested parameter lists, all the parameter types will be flattened into 'vparamss'.
     */
    def operationEffect(oper: String, tree: Tree, fun: Tree, tparams: List[Type], vparamss: List[Type]): Effect = {
      // Each step overrides the effect when the operation and the full path of the symbol match
      val eff0 =
        // Each rule overrides the ones before it, so when several patterns match, the last match
        // decides. Patterns are anchored only at the end, so "fakePrint$" also matches a path such
        // as "a.myfakePrint".
        if (oper == "def" && "views\\.html\\.dummy\\.apply$".r.findAllIn(buildPath(fun.symbol)).hasNext)
          SimpleIOEffect(List(new SimpleIOSimpleNoIO))
        else eff
      val eff1 =
        // Applies only when the definition has at least one type parameter; otherwise eff0 carries
        // through.
        if (oper == "def" && "views\\.html\\.foo\\.apply$".r.findAllIn(buildPath(fun.symbol)).hasNext)
          (for (g1 <- tparams.lift(0)) yield SimpleIOEffect(List(new SimpleIOSimpleNoIO))).getOrElse(eff0)
        else eff0
      val eff2 =
        // [^.]* limits the match to members directly under scala.Predef, or under
        // scala.DeprecatedPredef which Predef mixes in, whose names start with read, e.g.
        // scala.DeprecatedPredef.readLine on Scala 2.12. Some(resultType) is always defined, so a
        // match always yields Input.
        if (oper == "call" && "scala\\.(Deprecated)?Predef\\.read[^.]*$".r.findAllIn(buildPath(fun.symbol)).hasNext)
          (for (r <- Some(resultType)) yield SimpleIOEffect(List(new SimpleIOSimpleInput))).getOrElse(eff1)
        else eff1
      val eff3 =
        // Applies only when the first argument type conforms to String; with no arguments or
        // another type, eff2 stays.
        if (oper == "call" && "fakePrint$".r.findAllIn(buildPath(fun.symbol)).hasNext)
          (for (p1 <- vparamss.lift(0) if p1 <:< definitions.StringClass.tpe)
            yield SimpleIOEffect(List(new SimpleIOSimpleOutput))).getOrElse(eff2)
        else eff2
      val eff4 =
        if (oper == "call" && "readM$".r.findAllIn(buildPath(fun.symbol)).hasNext)
          SimpleIOEffect(List(new SimpleIOSimpleInput))
        else eff3
      val eff5 =
        // Uses the same path as the call rule above, but for the definition itself, and only when
        // it declares at least one value parameter.
        if (oper == "def" && "scala\\.(Deprecated)?Predef\\.read[^.]*$".r.findAllIn(buildPath(fun.symbol)).hasNext)
          (for (p1 <- vparamss.lift(0); r <- Some(resultType))
            yield SimpleIOEffect(List(new SimpleIOSimpleInput))).getOrElse(eff4)
        else eff4
      eff5
    }
    
    // Filtering according to the type of the tree, 
    // so that parameters of operationEffect are identical for each 'oper' value.
    tree match {
      // treeInfo.Applied strips nested applications down to the function, and argument lists are
      // flattened. For example, f[A](x)(y) gives fun f, targs [A], argss [type of x, type of y].
      case _: Apply
         | _: TypeApply =>
          val treeInfo.Applied(fun, tparams, vparamss) = tree
          val targs = tparams map (_.tpe)
          val argss = vparamss.flatten map (_.tpe)
          operationEffect("call", tree, fun, targs, argss)
      // The guard covers both alternatives, so only references to methods, such as a parameterless
      // call f, are treated as calls.
      case _: Ident
         | _: Select if tree.symbol != null && tree.symbol.isMethod =>
          val treeInfo.Applied(fun, tparams, vparamss) = tree
          val targs = tparams map (_.tpe)
          val argss = vparamss.flatten map (_.tpe)
          operationEffect("call", tree, fun, targs, argss)
      // References to objects other than packages are also matched under "call", each with its own
      // path.
      case _: Ident
         | _: Select if tree.symbol != null && tree.symbol.isModule && !tree.symbol.isPackage =>
          val treeInfo.Applied(fun, tparams, vparamss) = tree
          val targs = tparams map (_.tpe)
          val argss = vparamss.flatten map (_.tpe)
          operationEffect("call", tree, fun, targs, argss)
      // For definitions the tree itself is passed as fun, so the path is that of the defined
      // method; parameter types are taken from the parameter symbols.
      case DefDef(mods, name, tparams, vparamss, tpt, rhs) =>
          val targs = tree.symbol.typeParams map (_.tpe)
          val argss = vparamss.flatten map (_.symbol.tpe)
          operationEffect("def", tree, tree, targs, argss)
      // Any other node keeps the effect accumulated so far.
      case _ => eff
    }    
  }
    
  /**
   * First implementation of a method to annotate an atomic tree.
   * This specific method should annotate the tree with its effect if the
   * effect is to be specified in the source code.
   * This method should return `None` if the effect of the
   * annotated expression can not be previously decided (most cases).
   * It should return Some[Effect] if the effect of the annotated expression
   * can be immediately decided.
   */
  override def annotateEffect(tree: Tree): Option[Effect] = {
    
    // Specify annotation effect of specific tree nodes using the same syntax as in
    // the 'updateEffect' method:
    
    def operationOption(oper: String, tree: Tree, fun: Tree, tparams: List[Type], vparamss: List[Type]): Option[Effect] = {
      val eff0 =
        // Returns Some only on a match; None leaves the effect to be computed from the tree.
        if (oper == "call" && "fff$".r.findAllIn(buildPath(fun.symbol)).hasNext)
          Some(SimpleIOEffect(List(new SimpleIOSimpleInput)))
        else None
      eff0
    }
    
    // Filtering according to the type of the tree, 
    // so that parameters of operationOption are identical for each 'oper' value.
    tree match {
      case _: Apply
         | _: TypeApply =>
          val treeInfo.Applied(fun, tparams, vparamss) = tree
          val targs = tparams map (_.tpe)
          val argss = vparamss.flatten map (_.tpe)
          operationOption("call", tree, fun, targs, argss)
      case _: Ident
         | _: Select if tree.symbol != null && tree.symbol.isMethod =>
          val treeInfo.Applied(fun, tparams, vparamss) = tree
          val targs = tparams map (_.tpe)
          val argss = vparamss.flatten map (_.tpe)
          operationOption("call", tree, fun, targs, argss)
      case _: Ident
         | _: Select if tree.symbol != null && tree.symbol.isModule && !tree.symbol.isPackage =>
          val treeInfo.Applied(fun, tparams, vparamss) = tree
          val targs = tparams map (_.tpe)
          val argss = vparamss.flatten map (_.tpe)
          operationOption("call", tree, fun, targs, argss)
      case DefDef(mods, name, tparams, vparamss, tpt, rhs) =>
          val targs = tree.symbol.typeParams map (_.tpe)
          val argss = vparamss.flatten map (_.symbol.tpe)
          operationOption("def", tree, tree, targs, argss)
      case _ => None
    }
  }
  
  /**
   * Second implementation of a method to annotate an atomic tree.
   * This specific method should annotate the tree with its effect if the
   * effect is to be specified in the source code.
   */
  override def updateEffectDef(tree: Tree, effect: Effect, rtpe: Type): Option[Effect] = tree match {
    case DefDef(mods, name, tparams, vparamss, tpt, rhs) =>
        // Examples follow, you may remove them (the same with neededEffect below)
        val fun = tree
        val targs = tree.symbol.typeParams
        val effs = Nil
        if (effs.length > 0) Some((bottom /: effs)((feff, eff) => join(feff, eff)))
        else None
    case _ => None
  }
  
    /**
     * First implementation of a method to compute the effect a tree should have
     * instead of the one it actually has. 
     * This specific method should compute the effect folding over the previously
     * gathered effect information.
     * This method should return `None` if the
     * covering effect of the annotated expression is to be used.
     * It should return Some[Effect] if another effect is to be immediately set.
     */
  override def neededEffect(tree: Tree): Option[Effect] = {
    def operationFoldOption(tree: Tree): Option[Effect] = {
      val treeInfo.Applied(fun, targs, argss) = tree
      val effs = Nil
      if (effs.length > 0) Some((bottom /: effs)((feff, eff) => join(feff, eff)))
      else None
    }

    // Filtering according to the type of the tree.
    tree match {
      case _: Apply
         | _: TypeApply =>
          operationFoldOption(tree)
      case _: Ident
         | _: Select if tree.symbol != null && tree.symbol.isMethod =>
          operationFoldOption(tree)
      case _: Ident
         | _: Select if tree.symbol != null && tree.symbol.isModule && !tree.symbol.isPackage =>
          operationFoldOption(tree)
      case _ => None
    }
  }
  
}
