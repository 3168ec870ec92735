/*
 * Numbers each expression parse-tree node kind from 0 to 24 and gives each kind a printable name.
 * A kind's constant is its index into jjtNodeName, so the two lists must stay in the same order.
 */
package com.dorvilix.miner.expression;

public interface ExpressionParserTreeConstants
{
  /**
   * Each value is that node kind's position in jjtNodeName, so a new kind needs both a constant
   * and a name at the matching index.
   */
  public int JJTSTART = 0;
  public int JJTVOID = 1;
  public int JJTOR = 2;
  public int JJTOP = 3;
  public int JJTAND = 4;
  public int JJTEQ = 5;
  public int JJTNE = 6;
  public int JJTGT = 7;
  public int JJTLT = 8;
  public int JJTLE = 9;
  public int JJTGE = 10;
  public int JJTPLUS = 11;
  public int JJTMINUS = 12;
  public int JJTTIMES = 13;
  public int JJTDIVIDE = 14;
  public int JJTREMAINDER = 15;
  public int JJTNOT = 16;
  public int JJTUNARYOP = 17;
  public int JJTEXPONENTIATION = 18;
  public int JJTRIGHTASSOCOP = 19;
  public int JJTFUNCTIONARGS = 20;
  public int JJTFUNCTION = 21;
  public int JJTIDENTIFIER = 22;
  public int JJTDOUBLECONSTANT = 23;
  public int JJTSTRINGCONSTANT = 24;


  /**
   * Indexed by the JJT constants above: jjtNodeName[JJTAND] is "And" and
   * jjtNodeName[JJTSTRINGCONSTANT] is "StringConstant".
   */
  public String[] jjtNodeName = {
    "Start",
    "void",
    "Or",
    "Op",
    "And",
    "EQ",
    "NE",
    "GT",
    "LT",
    "LE",
    "GE",
    "Plus",
    "Minus",
    "Times",
    "Divide",
    "Remainder",
    "Not",
    "UnaryOp",
    "Exponentiation",
    "RightAssocOp",
    "FunctionArgs",
    "Function",
    "Identifier",
    "DoubleConstant",
    "StringConstant",
  };
}
