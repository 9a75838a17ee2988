/*
 * Defines each binary operator as an enum constant carrying an opcode, a precedence, a display
 * string and its own apply body on doubles. Comparison and logical operators yield 1 for true and
 * 0 for false, and the logical ones treat any nonzero operand as true.
 */
package sampl.lang;

enum BinaryOp {
        MUL(2, 13, "*") {
            @Override double apply(double lhs, double rhs) { return lhs * rhs; }
        },
        DIV(3, 13, "/") {
            @Override double apply(double lhs, double rhs) { return lhs / rhs; }
        },
        REM( 4, 13, "mod") {
            @Override double apply(double lhs, double rhs) { throw new RuntimeException("Not implemented"); }
        },
        POW(5, 14, "^") {
            @Override double apply(double lhs, double rhs) { return Math.pow(lhs, rhs); }
        },
        LESS(6, 11, "less") {
            // Positive part of the difference: less(5, 3) is 2 and less(3, 5) is 0.
            @Override double apply(double lhs, double rhs) { return Math.max(lhs - rhs, 0); }
        },
        OR(20, 1, "||") {
            // Yields 0 only when both operands are exactly zero; NaN is not equal to zero, so it
            // counts as true here and in AND.
            @Override double apply(double lhs, double rhs) { return lhs == 0 && rhs == 0 ? 0 : 1; }
        },
        AND(21, 3, "&&") {
            @Override double apply(double lhs, double rhs) { return lhs != 0 && rhs != 0 ? 1 : 0; }
        },
        LT(22, 4, "<") {
            @Override double apply(double lhs, double rhs) { return lhs < rhs ? 1 : 0; }
        },
        LE(23, 4, "<=") {
            @Override double apply(double lhs, double rhs) { return lhs <= rhs ? 1 : 0; }
        },
        EQ(24, 4, "==") {
            @Override double apply(double lhs, double rhs) { return lhs == rhs ? 1 : 0; }
        },
        GE(28, 4, ">=") {
            @Override double apply(double lhs, double rhs) { return lhs >= rhs ? 1 : 0; }
        },
        GT(29, 4, ">") {
            @Override double apply(double lhs, double rhs) { return lhs > rhs ? 1 : 0; }
        },
        NE(30, 4, "!=") {
            @Override double apply(double lhs, double rhs) { return lhs != rhs ? 1 : 0; }
        };

        private int opcode;
        private int precedence;
        private String str;

        BinaryOp(int opcode, int precedence, String str) {
            this.opcode = opcode;
            this.precedence = precedence;
            this.str = str;
        }

        int opcode() { return opcode; }
        int precedence() { return precedence; }

        /**
         * Each constant overrides this with its own body, and BinaryExpr.eval calls it with
         * operands that are already evaluated.
         */
        abstract double apply(double lhs, double rhs);

        @Override
        public String toString() { return str; }
    }
