/*
 * Evaluates expression strings in two phases. scan turns the text into tokens, Parser builds a
 * tree of Node objects by recursive descent, and eval walks that tree. Every variable access,
 * arithmetic step and function call in the walk is handed to ExprUtil. Trees are kept in a static
 * cache keyed by the exact text, and nodes hold no state between runs, so one tree can be
 * evaluated again and again. Failures surface as BaseException with codes 10200, 10203, 10208 or
 * 10209.
 */
package com.seltaza.starring.expr;

import com.seltaza.starring.exception.BaseException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 表达式语法分析与计算(递归下降)
 * <p>
 * 语法(优先级由低到高):
 * <pre>
 *   序列     expr { ';' expr } [';']
 *   赋值     or [ ('=' | '+=' | '-=') 赋值 ]          左侧须为变量,右结合
 *   或       and { '||' and }
 *   与       eq { '&amp;&amp;' eq }
 *   相等     rel { ('==' | '!=') rel }
 *   关系     add { ('&gt;' | '&lt;' | '&gt;=' | '&lt;=') add }
 *   加减     mul { ('+' | '-') mul }
 *   乘除     unary { ('*' | '/' | '%') unary }
 *   一元     ('!' | '-' | '+') 一元 | ('++' | '--') 变量 | 后缀
 *   后缀     基本 [ '++' | '--' ]                      仅限变量
 *   基本     整数 | 小数 | "字符串" | true | false | null | '(' 序列 ')' | 变量 | 函数调用
 *   变量     名称 [ '[' 序列 ']' ] { '.' 名称 [ '[' 序列 ']' ] }     如 A.B、A[0].B、A[i].B[1]
 *   函数调用 FUNMAP名称 '(' 参数 ')' | 类名.方法 '(' 参数 ')' | SpringUtil."bean".方法 '(' 参数 ')'
 * </pre>
 * 整数在int范围内为Integer,超出为Long;小数为Double。算术、比较与赋值运算都交给ExprUtil完成。
 * 变量第一级的下标作为ExprUtil的下标参数(缺省为本次计算的idx),其后各级的下标写入数据名称。
 * 一个表达式先整体分析成语法树(有语法错误时不执行任何部分),语法树按表达式文本缓存。
 */
public class ExprY {

	/** 语法树缓存的上限,超出后清空重建 */
	private static final int CACHE_MAX = 4096;

	/** 表达式文本与语法树 */
	private static final ConcurrentHashMap<String, Node> TREE_CACHE = new ConcurrentHashMap<String, Node>();

	/**
	 * 分析并计算表达式
	 * @param expr 表达式
	 * @return 计算结果
	 * @throws BaseException 语法错误为10200(原因中给出位置),运算失败为10209
	 */
	public static ExpValue eval(String expr) {
		// The key is the raw text, so expressions that differ only in whitespace get separate
		// trees.
		Node tree = TREE_CACHE.get(expr);
		if (null == tree) {
			tree = new Parser(expr).parse();
			// At CACHE_MAX (4096) entries the whole cache is emptied rather than single entries
			// evicted; two threads may parse the same text, and both produce equal trees.
			if (TREE_CACHE.size() >= CACHE_MAX) {
				TREE_CACHE.clear();
			}
			TREE_CACHE.put(expr, tree);
		}
		// The tree is evaluated on every call, even when cached, so assignments and ++ take effect
		// each time.
		return tree.eval();
	}

	// ===================== 词法 =====================

	private static final int T_EOF = 0;
	private static final int T_INT = 1;
	private static final int T_DEC = 2;
	private static final int T_STR = 3;
	private static final int T_NAME = 4;
	private static final int T_OP = 5;

	/**
	 * One lexical unit. type is a T_ constant and text is the source slice as written. value holds
	 * the parsed number or the unescaped string, and pos is the start offset used in error
	 * messages.
	 */
	private static final class Token {
		final int type;
		final String text;
		final Object value;
		final int pos;

		Token(int type, String text, Object value, int pos) {
			this.type = type;
			this.text = text;
			this.value = value;
			this.pos = pos;
		}

		boolean isOp(String op) {
			return T_OP == type && text.equals(op);
		}
	}

	/** 按最长匹配排列的运算符 */
	private static final String[] OPERATORS = {
		"++", "--", "+=", "-=", "==", "!=", ">=", "<=", "&&", "||",
		"+", "-", "*", "/", "%", ">", "<", "!", "=", "(", ")", "[", "]", ".", ",", ";"
	};

	/**
	 * Makes a single left-to-right pass and always ends with one T_EOF at offset len, so the
	 * parser can peek without bounds checks.
	 */
	private static List<Token> scan(String src) {
		List<Token> list = new ArrayList<Token>();
		int i = 0;
		int len = src.length();
		while (i < len) {
			char c = src.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			int start = i;
			if (Character.isDigit(c)) {
				while (i < len && Character.isDigit(src.charAt(i))) i++;
				boolean dec = false;
				// A dot counts as a decimal point only when a digit follows: "1.5" is one T_DEC
				// token, while in "A[1].B" the "1" and "." stay apart.
				if (i + 1 < len && src.charAt(i) == '.' && Character.isDigit(src.charAt(i + 1))) {
					dec = true;
					i++;
					while (i < len && Character.isDigit(src.charAt(i))) i++;
				}
				// A name character directly after the digits is an error: "12ab" fails at the
				// offset of "1" instead of becoming 12 followed by a name.
				if (i < len && Character.isJavaIdentifierPart(src.charAt(i))) {
					throw syntaxError(src, "非法的数字", start);
				}
				String text = src.substring(start, i);
				if (dec) {
					list.add(new Token(T_DEC, text, Double.valueOf(text), start));
				} else {
					Object num;
					try {
						// Only digits reach here, so l is never negative: 2147483647 stays
						// Integer, 2147483648 becomes Long, and anything past Long range throws.
						long l = Long.parseLong(text);
						// int范围内为Integer,超出为Long
						num = (l <= Integer.MAX_VALUE) ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
					} catch (NumberFormatException e) {
						throw syntaxError(src, "数字超出范围", start);
					}
					list.add(new Token(T_INT, text, num, start));
				}
				continue;
			}
			if (c == '"') {
				StringBuilder sb = new StringBuilder();
				i++;
				boolean closed = false;
				while (i < len) {
					char ch = src.charAt(i++);
					if (ch == '"') {
						closed = true;
						break;
					}
					// Only \", \\, \n, \r and \t are translated. Any other backslash is appended
					// as is, and the next character is read normally, so \x stays two characters.
					if (ch == '\\' && i < len) {
						char n = src.charAt(i);
						switch (n) {
						case '"':  sb.append('"');  i++; continue;
						case '\\': sb.append('\\'); i++; continue;
						case 'n':  sb.append('\n'); i++; continue;
						case 'r':  sb.append('\r'); i++; continue;
						case 't':  sb.append('\t'); i++; continue;
						default:   break; // 其他反斜杠原样保留
						}
					}
					sb.append(ch);
				}
				if (!closed) {
					throw syntaxError(src, "字符串缺少结束引号", start);
				}
				// text keeps the surrounding quotes, and nameOrCall later uses it with them as a
				// path segment, as in SpringUtil."bean".
				list.add(new Token(T_STR, src.substring(start, i), sb.toString(), start));
				continue;
			}
			// Names follow Java identifier rules and never contain a dot, so a path such as A.B
			// arrives as separate name and "." tokens.
			if (Character.isJavaIdentifierStart(c)) {
				while (i < len && Character.isJavaIdentifierPart(src.charAt(i))) i++;
				list.add(new Token(T_NAME, src.substring(start, i), null, start));
				continue;
			}
			String op = null;
			// The first prefix match wins, which is why two-character operators come first in
			// OPERATORS: ">=" must be tried before ">".
			for (String o : OPERATORS) {
				if (src.startsWith(o, i)) {
					op = o;
					break;
				}
			}
			if (null == op) {
				throw syntaxError(src, "非法字符'" + c + "'", start);
			}
			i += op.length();
			list.add(new Token(T_OP, op, null, start));
		}
		list.add(new Token(T_EOF, "", null, len));
		return list;
	}

	/** 语法错误:错误码10200(表达式计算出错),原因中给出说明和位置 */
	private static BaseException syntaxError(String expr, String msg, int pos) {
		// The ParseException carries the full text, message and offset, while the BaseException
		// gets code 10200 with the expression as its only argument.
		ParseException cause = new ParseException(String.format("表达式[%s]语法错误:%s(位置%d)", expr, msg, pos), pos);
		return new BaseException("10200", cause, new Object[] { expr });
	}

	// ===================== 语法分析 =====================

	private static final class Parser {
		private final String src;
		private final List<Token> tokens;
		/**
		 * Index of the next unread token; rules that take a token and then reject it step back, so
		 * the error names that token.
		 */
		private int p = 0;

		Parser(String src) {
			this.src = src;
			this.tokens = scan(src);
		}

		private Token peek() {
			return tokens.get(p);
		}

		private Token next() {
			return tokens.get(p++);
		}

		private boolean acceptOp(String op) {
			if (peek().isOp(op)) {
				p++;
				return true;
			}
			return false;
		}

		private void expectOp(String op) {
			if (!acceptOp(op)) {
				throw error("缺少'" + op + "'");
			}
		}

		private BaseException error(String msg) {
			Token t = peek();
			String at = (T_EOF == t.type) ? "表达式结束处" : "'" + t.text + "'处";
			return syntaxError(src, at + msg, t.pos);
		}

		/**
		 * The top-level sequence must use up every token before T_EOF, so "1 2" reports extra
		 * content at "2".
		 */
		Node parse() {
			Node n = sequence();
			if (T_EOF != peek().type) {
				throw error("多余的内容");
			}
			return n;
		}

		private Node sequence() {
			List<Node> list = new ArrayList<Node>();
			list.add(assign());
			while (acceptOp(";")) {
				Token t = peek();
				// A trailing ";" is allowed before the end, ")" or "]"; "a=1;" and "(a=1;)" both
				// parse to a single assignment.
				if (T_EOF == t.type || t.isOp(")") || t.isOp("]")) {
					break;
				}
				list.add(assign());
			}
			// A single expression is returned as it is, without a Seq wrapper.
			return (1 == list.size()) ? list.get(0) : new Seq(list);
		}

		private Node assign() {
			Node left = or();
			Token t = peek();
			// Assignment is recognised only after a full or-expression has been parsed, and the
			// left side must be a bare Var. The recursive call makes it right-associative: "a=b=1"
			// assigns b first and then gives a the same value.
			if (t.isOp("=") || t.isOp("+=") || t.isOp("-=")) {
				if (!(left instanceof Var)) {
					throw error("赋值运算的左边必须是变量");
				}
				p++;
				Node right = assign();
				return new Assign((Var) left, t.text, right);
			}
			return left;
		}

		private Node or() {
			Node n = and();
			while (acceptOp("||")) {
				// Folding to the left makes the tree left-associative: "a||b||c" becomes
				// Logic(Logic(a,b),c).
				n = new Logic(false, n, and());
			}
			return n;
		}

		private Node and() {
			Node n = equality();
			while (acceptOp("&&")) {
				n = new Logic(true, n, equality());
			}
			return n;
		}

		private Node equality() {
			Node n = relation();
			while (true) {
				if (acceptOp("==")) {
					n = new Binary(ExpValue.T_EQEQ, n, relation());
				} else if (acceptOp("!=")) {
					n = new Binary(ExpValue.T_NOTEQ, n, relation());
				} else {
					return n;
				}
			}
		}

		private Node relation() {
			// Comparisons also chain to the left, so "1<2<3" compares the result of "1<2" with 3
			// through ExprUtil.
			Node n = additive();
			while (true) {
				if (acceptOp(">")) {
					n = new Binary(ExpValue.T_GT, n, additive());
				} else if (acceptOp("<")) {
					n = new Binary(ExpValue.T_LT, n, additive());
				} else if (acceptOp(">=")) {
					n = new Binary(ExpValue.T_GTEQ, n, additive());
				} else if (acceptOp("<=")) {
					n = new Binary(ExpValue.T_LTEQ, n, additive());
				} else {
					return n;
				}
			}
		}

		private Node additive() {
			Node n = multiplicative();
			while (true) {
				if (acceptOp("+")) {
					n = new Binary(ExpValue.T_PLUS, n, multiplicative());
				} else if (acceptOp("-")) {
					n = new Binary(ExpValue.T_MINUS, n, multiplicative());
				} else {
					return n;
				}
			}
		}

		private Node multiplicative() {
			Node n = unary();
			while (true) {
				if (acceptOp("*")) {
					n = new Binary(ExpValue.T_MULT, n, unary());
				} else if (acceptOp("/")) {
					n = new Binary(ExpValue.T_DIV, n, unary());
				} else if (acceptOp("%")) {
					n = new Binary(ExpValue.T_MOD, n, unary());
				} else {
					return n;
				}
			}
		}

		private Node unary() {
			if (acceptOp("!")) {
				return new Not(unary());
			}
			if (acceptOp("-")) {
				// Unary minus is rewritten as 0 minus the operand. Because unary binds tighter
				// than "*", "-2*3" parses as (0-2)*3.
				return new Binary(ExpValue.T_MINUS, new Literal(Integer.valueOf(0)), unary());
			}
			if (acceptOp("+")) {
				// Unary plus leaves no node of its own; the operand is returned unchanged.
				return unary();
			}
			Token t = peek();
			if (t.isOp("++") || t.isOp("--")) {
				p++;
				// The operand is parsed by unary and then must be a Var. "++(a)" passes because
				// parentheses return the inner node, while "++1" fails at the operator.
				Node operand = unary();
				if (!(operand instanceof Var)) {
					throw syntaxError(src, "'" + t.text + "'只能用于变量", t.pos);
				}
				return new IncDec((Var) operand, t.isOp("++"), true);
			}
			return postfix();
		}

		private Node postfix() {
			Node n = primary();
			Token t = peek();
			// Only one postfix operator is taken, so in "a++++" the second "++" is left over and
			// parse reports it as extra content.
			if (t.isOp("++") || t.isOp("--")) {
				if (!(n instanceof Var)) {
					throw error("只能用于变量");
				}
				p++;
				return new IncDec((Var) n, t.isOp("++"), false);
			}
			return n;
		}

		private Node primary() {
			Token t = next();
			switch (t.type) {
			case T_INT:
			case T_DEC:
			case T_STR:
				return new Literal(t.value);
			case T_NAME:
				// Only all-lowercase or all-uppercase spellings are keywords; "True" is parsed as
				// a variable name.
				if ("true".equals(t.text) || "TRUE".equals(t.text)) {
					return new Literal(Boolean.TRUE);
				}
				if ("false".equals(t.text) || "FALSE".equals(t.text)) {
					return new Literal(Boolean.FALSE);
				}
				if ("null".equals(t.text) || "NULL".equals(t.text)) {
					return new Literal(null);
				}
				return nameOrCall(t);
			case T_OP:
				if (t.isOp("(")) {
					Node n = sequence();
					expectOp(")");
					return n;
				}
				break;
			default:
				break;
			}
			// Steps back so the error names the token that is out of place: "1+)" is reported at
			// ")".
			p--;
			throw error("缺少运算数");
		}

		/** 变量(A.B、A[0].B)或函数调用(NAME(..)、类名.方法(..)、SpringUtil."bean".方法(..)) */
		private Node nameOrCall(Token first) {
			List<String> names = new ArrayList<String>();
			List<Node> indexes = new ArrayList<Node>();
			boolean quoted = false;
			boolean indexed = false;
			names.add(first.text);
			// indexes runs parallel to names, with one slot per path level and null meaning that
			// level has no subscript.
			indexes.add(null);
			while (true) {
				Token t = peek();
				if (t.isOp("[")) {
					int last = indexes.size() - 1;
					// A second subscript on the same level, as in A[0][1], is rejected.
					if (null != indexes.get(last)) {
						throw error("同一级名称只能有一个下标");
					}
					p++;
					// A subscript is a full sequence, so it may hold arithmetic, assignments or
					// other variables, as in A[i+1].
					indexes.set(last, sequence());
					expectOp("]");
					indexed = true;
				} else if (t.isOp(".")) {
					p++;
					Token n = next();
					if (T_NAME == n.type) {
						names.add(n.text);
					} else if (T_STR == n.type) {
						// A quoted segment keeps its quotes and allows the path only as a function
						// name.
						names.add(n.text);
						quoted = true;
					} else {
						p--;
						throw error("'.'后缺少名称");
					}
					indexes.add(null);
				} else {
					break;
				}
			}
			StringBuilder full = new StringBuilder();
			for (String s : names) {
				if (full.length() > 0) {
					full.append('.');
				}
				full.append(s);
			}
			if (peek().isOp("(")) {
				// A function path may not carry subscripts, so A[0].f() is rejected.
				if (indexed) {
					throw error("函数名中不能带下标");
				}
				p++;
				List<Node> args = new ArrayList<Node>();
				if (!acceptOp(")")) {
					do {
						// Arguments are parsed with assign rather than sequence, so "," separates
						// them and a ";" inside the parentheses is a syntax error.
						args.add(assign());
					} while (acceptOp(","));
					expectOp(")");
				}
				return new Call(full.toString(), args);
			}
			// A quoted path without a call, such as SpringUtil."bean" alone, is rejected.
			if (quoted) {
				throw error("缺少'('");
			}
			return new Var(names.toArray(new String[0]), indexes.toArray(new Node[0]));
		}
	}

	// ===================== 语法树与计算 =====================

	private static abstract class Node {
		abstract ExpValue eval();
	}

	/** 运算失败:ExprUtil已登记错误信息并返回null */
	private static ExpValue check(ExpValue val, String oper) {
		// A null from ExprUtil counts as failure and becomes code 10209, with oper naming the step
		// that failed.
		if (null == val) {
			throw new BaseException("10209", new Object[] { oper });
		}
		return val;
	}

	private static final class Literal extends Node {
		private final Object value;

		Literal(Object value) {
			this.value = value;
		}

		ExpValue eval() {
			// Each evaluation wraps the stored value in a new ExpValue, so cached runs do not
			// share one result object.
			return new ExpValue(value);
		}
	}

	private static final class Seq extends Node {
		private final List<Node> list;

		Seq(List<Node> list) {
			this.list = list;
		}

		ExpValue eval() {
			ExpValue ret = null;
			// Each element runs in order, and the value of the last one is the result.
			for (Node n : list) {
				ret = n.eval();
			}
			return ret;
		}
	}

	private static final class Var extends Node {
		private final String[] names;
		private final Node[] indexes;

		Var(String[] names, Node[] indexes) {
			this.names = names;
			this.indexes = indexes;
		}

		/** 第一级的下标,交给ExprUtil;没有时用本次计算的缺省下标 */
		ExpValue index() {
			// Only the first-level subscript is evaluated here: A[2].B passes 2, and A.B passes
			// null.
			return (null == indexes[0]) ? null : indexes[0].eval();
		}

		/** 数据名称:第一级不带下标,其后各级带计算出的下标,如A.B[1].C */
		String name() {
			StringBuilder sb = new StringBuilder(names[0]);
			for (int i = 1; i < names.length; i++) {
				sb.append('.').append(names[i]);
				if (null != indexes[i]) {
					Object v = indexes[i].eval().getValue();
					// Deeper subscripts must be integer types; A.B[1.5] fails with code 10203
					// naming "B[1.5]".
					if (!(v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte)) {
						throw new BaseException("10203", new Object[] { names[i] + "[" + v + "]" });
					}
					// The value is written as an int, so A.B[i].C with i equal to 2 yields the
					// name "A.B[2].C".
					sb.append('[').append(((Number) v).intValue()).append(']');
				}
			}
			return sb.toString();
		}

		ExpValue eval() {
			String name = name();
			// name() runs before index(), so subscripts below the first level are evaluated before
			// the first-level one.
			return check(ExprUtil.getVariable(name, index()), "getVariable(" + name + ")");
		}
	}

	private static final class Assign extends Node {
		private final Var target;
		private final String op;
		private final Node value;

		Assign(Var target, String op, Node value) {
			this.target = target;
			this.op = op;
			this.value = value;
		}

		ExpValue eval() {
			String name = target.name();
			ExpValue idx = target.index();
			// The target's name and index are evaluated before the right side, so in A[i]=i++ the
			// subscript uses i as it was before the increment.
			ExpValue val = value.eval();
			if ("=".equals(op)) {
				if (!ExprUtil.setVariable(name, idx, val)) {
					throw new BaseException("10209", new Object[] { "setVariable(" + name + ")" });
				}
				// Plain assignment returns the assigned value, which is what lets chained
				// assignments pass it on.
				return val;
			}
			int oper = "+=".equals(op) ? ExpValue.T_PLUS : ExpValue.T_MINUS;
			// "+=" and "-=" become ExprUtil's plus or minus applied to the stored variable, and
			// the result is whatever ExprUtil returns.
			return check(ExprUtil.operVariableVal(name, idx, oper, val), "operVariableVal(" + name + ")");
		}
	}

	private static final class IncDec extends Node {
		private final Var target;
		private final boolean inc;
		private final boolean prefix;

		IncDec(Var target, boolean inc, boolean prefix) {
			this.target = target;
			this.inc = inc;
			this.prefix = prefix;
		}

		ExpValue eval() {
			String name = target.name();
			ExpValue idx = target.index();
			// 1 is passed for increment and 2 for decrement to variableSelfOper.
			int oper = inc ? 1 : 2;
			if (prefix) {
				// The prefix form returns ExprUtil's result directly and passes null where the
				// postfix form passes the old value.
				return check(ExprUtil.variableSelfOper(name, null, idx, oper), "variableSelfOper(" + name + ")");
			}
			// 后缀:结果为运算前的值
			ExpValue old = check(ExprUtil.getVariable(name, idx), "getVariable(" + name + ")");
			// The old value is read first and returned afterwards: x++ with x at 5 returns 5 even
			// though x is updated.
			check(ExprUtil.variableSelfOper(name, old, idx, oper), "variableSelfOper(" + name + ")");
			return old;
		}
	}

	private static final class Binary extends Node {
		private final int oper;
		private final Node left;
		private final Node right;

		Binary(int oper, Node left, Node right) {
			this.oper = oper;
			this.left = left;
			this.right = right;
		}

		ExpValue eval() {
			// Both operands are always evaluated, left before right; only Logic skips its right
			// side.
			ExpValue l = left.eval();
			ExpValue r = right.eval();
			// ==与!=左右对称:右边为null时交换,由ExprUtil按左边为null的规则比较
			if ((ExpValue.T_EQEQ == oper || ExpValue.T_NOTEQ == oper)
					&& OType.ONULL == r.getOtye() && OType.ONULL != l.getOtye()) {
				ExpValue t = l;
				l = r;
				r = t;
			}
			return check(ExprUtil.operCalc(l, oper, r), "operCalc()");
		}
	}

	/** &&与||:按ExprUtil.boolExpValue取真假,左边已能决定结果时不计算右边 */
	private static final class Logic extends Node {
		private final boolean and;
		private final Node left;
		private final Node right;

		Logic(boolean and, Node left, Node right) {
			this.and = and;
			this.left = left;
			this.right = right;
		}

		ExpValue eval() {
			boolean l = ExprUtil.boolExpValue(left.eval());
			// The left value alone fixes the result when it is false for && or true for ||, so
			// "false && f()" returns false without calling f.
			if (and ? !l : l) {
				return new ExpValue(Boolean.valueOf(l));
			}
			// Otherwise the result is the right side's truth value, always returned as a Boolean
			// whatever the operand types.
			return new ExpValue(Boolean.valueOf(ExprUtil.boolExpValue(right.eval())));
		}
	}

	private static final class Not extends Node {
		private final Node operand;

		Not(Node operand) {
			this.operand = operand;
		}

		ExpValue eval() {
			return new ExpValue(Boolean.valueOf(!ExprUtil.boolExpValue(operand.eval())));
		}
	}

	/** 函数调用:FUNMAP中的名称换成"类名.方法",其他名称原样交给ExprUtil.funCall */
	private static final class Call extends Node {
		private final String name;
		private final List<Node> args;

		Call(String name, List<Node> args) {
			this.name = name;
			this.args = args;
		}

		ExpValue eval() {
			// FUNMAP is looked up with the dotted name exactly as written.
			String mapped = ExprUtil.FUNMAP.get(name);
			String funName = (null != mapped) ? mapped : name;
			List<ExpValue> vals = new ArrayList<ExpValue>(args.size());
			// Arguments are evaluated left to right, all before the function is called.
			for (Node n : args) {
				vals.add(n.eval());
			}
			try {
				return check(ExprUtil.funCall(funName, vals), name + "()");
			} catch (BaseException e) {
				throw e;
			} catch (Exception e) {
				// The last dot splits class from method: "a.b.Cls.run" gives "a.b.Cls" and "run".
				int dot = funName.lastIndexOf('.');
				throw new BaseException("10208", e, new Object[] { funName.substring(0, dot), funName.substring(dot + 1) });
			}
		}
	}
}
