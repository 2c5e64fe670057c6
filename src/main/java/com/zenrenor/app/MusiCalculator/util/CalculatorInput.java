/*
 * Turns calculator key presses, one char at a time, into an expression shown on a
 * CalculatorEditText and evaluated exactly with BigDecimal. processKey runs a state machine over
 * what the last key left behind. Digits collect in currentInput, and each finished number goes
 * into a postfix output queue, while handleOperator orders operators on a stack by precedence. On
 * '=' any open brackets are closed, the stack is flushed into the queue, and toString evaluates
 * the queue and formats the result.
 */
package com.zenrenor.app.MusiCalculator.util;

import com.zenrenor.app.MusiCalculator.R;
import com.zenrenor.app.MusiCalculator.widget.CalculatorEditText;

import java.math.BigDecimal;

public class CalculatorInput {
  /**
   * INIT means no operand yet, at the start or after '('. INTEGER and FLOAT mean a number is being
   * typed. OPERATOR follows a binary operator and OPERATOR_SUBTRACT a unary minus. NUM_COMPLETE
   * follows ')' with the operand already queued, PERCENT follows '%', RESULT and ERROR follow '=',
   * and DELETE follows a backspace.
   */
  private static final byte STATE_INIT = 0;
  private static final byte STATE_INTEGER = 1;
  private static final byte STATE_FLOAT = 2;
  private static final byte STATE_OPERATOR = 3;
  private static final byte STATE_OPERATOR_SUBTRACT = 4;
  private static final byte STATE_NUM_COMPLETE = 5;
  private static final byte STATE_PERCENT = 6;
  private static final byte STATE_RESULT = 7;
  private static final byte STATE_ERROR = 8;
  private static final byte STATE_DELETE = 9;

  private static final int STACK_SIZE = 256;

  private final StringBuilder currentInput = new StringBuilder();
  private final CalculatorEditText display;
  /**
   * Scratch stack, used only by toString while it evaluates the output queue.
   */
  private final BigDecimal[] numberStack = new BigDecimal[STACK_SIZE];
  private final Operator[] operatorStack = new Operator[STACK_SIZE];
  /**
   * Holds the expression in postfix order, mixing BigDecimal operands and Operator values.
   */
  private final Object[] outputQueue = new Object[512];

  private int operatorTop = 0;
  private byte state = STATE_INIT;
  private int outputTop = 0;
  /**
   * Counts '(' keys whose ')' has not been handled yet; ')' is ignored while this is zero.
   */
  private int bracketDepth = 0;
  /**
   * Text of the last successful result, so that an operator typed after '=' can start from it.
   */
  private String savedResult;

  /**
   * LEFT_BRACKET only lives on the operator stack and is dropped when its ')' arrives. PERCENT
   * applies to the operand before it, and NEGATIVE to the operand after it.
   */
  enum Operator {
    ADD,        // +
    SUBTRACT,   // -
    MULTIPLY,   // ×
    DIVIDE,     // ÷
    LEFT_BRACKET, // (
    PERCENT,
    NEGATIVE,
  }

  public CalculatorInput(CalculatorEditText display) {
    this.display = display;
  }

  /**
   * Before pushing the new operator, pops into the queue the stacked operators that must be
   * evaluated first. It then echoes the key and moves the cursor to the end. For '+', '-', '×' and
   * '÷', a LEFT_BRACKET on the stack ends the popping, which keeps bracketed parts together.
   */
  private void handleOperator(char key) {
    switch (key) {
      case '(':
        operatorStack[operatorTop++] = Operator.LEFT_BRACKET;
        ++bracketDepth;
        display.getText().append(key);
        display.setSelection(display.length());
        break;
      case ')':
        if (bracketDepth > 0) {
          // Moves every operator above the matching '(' into the queue; the next lines then drop
          // the '(' itself.
          while (operatorStack[operatorTop - 1] != Operator.LEFT_BRACKET) {
            outputQueue[outputTop++] = operatorStack[--operatorTop];
          } --bracketDepth;
          --operatorTop;
          display.getText().append(key);
          display.setSelection(display.length());
        }
        break;
      case '+':
        if (operatorTop != 0) {
          boolean stop = false;
          // MULTIPLY, DIVIDE, PERCENT and NEGATIVE keep being popped. An ADD or SUBTRACT is popped
          // and then falls through to default, which stops the loop. A LEFT_BRACKET stops it
          // without popping. For 2×3+, MULTIPLY is popped and ADD is pushed onto the empty stack.
          while (!stop && operatorTop > 0) {
            switch (operatorStack[operatorTop - 1]) {
              case MULTIPLY:
              case DIVIDE:
              case PERCENT:
              case NEGATIVE:
                outputQueue[outputTop++] = operatorStack[--operatorTop];
                break;
              case ADD:
              case SUBTRACT:
                outputQueue[outputTop++] = operatorStack[--operatorTop];
              default:
                stop = true;
            }
          }
        }
        operatorStack[operatorTop++] = Operator.ADD;
        display.getText().append(key);
        display.setSelection(display.length());
        break;
      case '-':
        if (operatorTop != 0) {
          boolean stop = false;
          while (!stop && operatorTop > 0) {
            switch (operatorStack[operatorTop - 1]) {
              case MULTIPLY:
              case DIVIDE:
              case PERCENT:
              case NEGATIVE:
                outputQueue[outputTop++] = operatorStack[--operatorTop];
                break;
              case ADD:
              case SUBTRACT:
                outputQueue[outputTop++] = operatorStack[--operatorTop];
              default:
                stop = true;
            }
          }
        }
        operatorStack[operatorTop++] = Operator.SUBTRACT;
        display.getText().append(key);
        display.setSelection(display.length());
        break;
      case '×':
        if (operatorTop != 0) {
          boolean stop = false;
          while (!stop && operatorTop > 0) {
            // Only DIVIDE and NEGATIVE keep being popped. PERCENT or MULTIPLY is popped and ends
            // the loop, and ADD, SUBTRACT or LEFT_BRACKET ends it at once. So for 2+3×, the ADD
            // stays below the new MULTIPLY.
            switch (operatorStack[operatorTop - 1]) {
              case DIVIDE:
              case NEGATIVE:
                outputQueue[outputTop++] = operatorStack[--operatorTop];
                break;
              case PERCENT:
              case MULTIPLY:
                outputQueue[outputTop++] = operatorStack[--operatorTop];
              default:
                stop = true;
            }
          }
        }
        operatorStack[operatorTop++] = Operator.MULTIPLY;
        display.getText().append(key);
        display.setSelection(display.length());
        break;
      case '÷':
        if (operatorTop != 0) {
          boolean stop = false;
          while (!stop && operatorTop > 0) {
            // Mirror of the '×' case, with MULTIPLY and DIVIDE swapped.
            switch (operatorStack[operatorTop - 1]) {
              case MULTIPLY:
              case NEGATIVE:
                outputQueue[outputTop++] = operatorStack[--operatorTop];
                break;
              case PERCENT:
              case DIVIDE:
                outputQueue[outputTop++] = operatorStack[--operatorTop];
              default:
                stop = true;
            }
          }
        }
        operatorStack[operatorTop++] = Operator.DIVIDE;
        display.getText().append(key);
        display.setSelection(display.length());
        break;
      case '%':
        // Pushed without popping anything; a later operator key or '=' moves it into the queue.
        state = STATE_PERCENT;
        operatorStack[operatorTop++] = Operator.PERCENT;
        display.getText().append(key);
        display.setSelection(display.length());
        break;
    }
  }

  /**
   * 接受键盘输入
   * @param key 按键对应字符 注意：等号 = 也作为按键处理
   * @return 键盘输出，不进入显示框或历史记录时为null
   */
  public String processKey(char key) {
    String retVal = null;
    // In the default branch, a key that fits no case for the current state changes nothing and
    // returns null.
    switch (state) {
      case STATE_RESULT:
        // Copied to a local, because reset clears the field.
        String savedResult = this.savedResult;
        reset();
        // 以运算符开头时，先把上次的结果重新输入作为操作数
        switch (key) {
          case '(':
          case '+':
          case '-':
          case '×':
          case '÷':
          case '%':
            // Replays the previous result as typed keys, so 14 then '+' becomes 14+. A negative
            // result such as -5 replays its '-' as a unary minus.
            for (int i = 0, l = savedResult.length(); i < l; ++i) processKey(savedResult.charAt(i));
            break;
          case '←':
          // reset has already cleared the display, so these keys just discard the finished
          // calculation.
          case '=': return null;
        }
        // The key's own output is returned; that of the replayed result is discarded.
        retVal = processKey(key);
        break;
      case STATE_ERROR:
        reset();
        return processKey(key);
      case STATE_DELETE:
        switch (key) {
          // Further backspaces only trim the display text; the stacks and queue stay as they were.
          case '\b':
            if (display.length() > 0) {
              display.getText().delete(display.length() - 1, display.length());
              display.setSelection(display.length());
            }
            break;
          default:
            // Any other key rebuilds all state by replaying the edited display text, since
            // backspace does not undo stack or queue entries.
            String chars = display.getText().toString();
            reset();
            for (int i = 0, l = chars.length(); i < l; ++i) processKey(chars.charAt(i));
            return processKey(key);
        }
        break;
      default:
        // Once the stack and queue counts together reach the queue length, or the operator stack
        // has no room for the two operators one key can push ("2(" pushes × and '('), only
        // backspace is accepted.
        if (key != '\b' && (operatorTop + outputTop >= 512 || operatorTop >= STACK_SIZE - 1)) break;
        switch (key) {
          case '\b':
            state = STATE_DELETE;
            if (display.length() > 0) {
              display.getText().delete(display.length() - 1, display.length());
              display.setSelection(display.length());
            }
            break;
          case '+':
          case '×':
          case '÷':
            switch (state) {
              case STATE_INTEGER:
              case STATE_FLOAT:
                state = STATE_OPERATOR;
                // The pending number is committed to the queue before its operator is handled.
                outputQueue[outputTop++] = new BigDecimal(currentInput.toString());
                currentInput.delete(0, currentInput.length());
                handleOperator(key);
                retVal = "" + key;
                break;
              case STATE_NUM_COMPLETE:
              case STATE_PERCENT:
                state = STATE_OPERATOR;
                handleOperator(key);
                retVal = "" + key;
                break;
            }
            break;
          case '=':
            switch (state) {
              case STATE_INTEGER:
              case STATE_FLOAT:
                outputQueue[outputTop++] = new BigDecimal(currentInput.toString());
                currentInput.delete(0, currentInput.length());
                // Falls through, so a number still being typed is committed and then treated like
                // a finished operand. In INIT or OPERATOR state '=' does nothing, so 2+ followed
                // by = is ignored.
                state = STATE_NUM_COMPLETE;
              case STATE_NUM_COMPLETE:
              case STATE_PERCENT:
                while (bracketDepth > 0) processKey(')');
                while (operatorTop > 0) {
                  outputQueue[outputTop++] = operatorStack[--operatorTop];
                }
                // Example: 2+3×4 leaves the queue as 2 3 4 × +, which evaluates to 14.
                String resStr =  this.toString();
                // toString marks failure with text starting with 'e'. Only the divide-by-zero text
                // ends in '0', which selects the message resource.
                if (resStr.charAt(0) == 'e') {
                  display.setText(resStr.charAt(resStr.length() - 1) == '0' ?
                          R.string.calculator_error_divide_by_0 :
                          R.string.calculator_error_unknown);
                  display.setSelection(display.length());
                  state = STATE_ERROR;
                } else {
                  display.getText().append("\n=");
                  display.getText().append(resStr);
                  display.setSelection(display.length());
                  state = STATE_RESULT;
                  this.savedResult = resStr;
                }
                // Also returned on error, so the caller gets the raw error text while the display
                // shows the message.
                retVal = "\n=" + resStr;
                break;
            }
            break;
          case '.':
            // A second '.' in FLOAT state matches no case and is dropped.
            switch (state) {
              case STATE_INTEGER:
                currentInput.append(key);
                display.getText().append(key);
                display.setSelection(display.length());
                state = STATE_FLOAT;
                retVal = "" + key;
                break;
              case STATE_INIT:
              case STATE_OPERATOR:
              case STATE_OPERATOR_SUBTRACT:
                // A leading '.' is completed to 0., so .5 is shown and parsed as 0.5.
                currentInput.append("0.");
                display.getText().append("0.");
                display.setSelection(display.length());
                state = STATE_FLOAT;
                retVal = "0.";
                break;
              case STATE_NUM_COMPLETE:
              case STATE_PERCENT:
                // A '.' right after ')' or '%' inserts × first, so (2). becomes (2)×0.
                processKey('×');
                currentInput.append("0.");
                display.getText().append("0.");
                display.setSelection(display.length());
                state = STATE_FLOAT;
                retVal = "0.";
                break;
            }
            break;
          case '-':
            switch (state) {
              case STATE_INTEGER:
              case STATE_FLOAT:
                state = STATE_OPERATOR;
                outputQueue[outputTop++] = new BigDecimal(currentInput.toString());
                currentInput.delete(0, currentInput.length());
                handleOperator(key);
                retVal = "" + key;
                break;
              case STATE_NUM_COMPLETE:
              case STATE_PERCENT:
                state = STATE_OPERATOR;
                handleOperator(key);
                retVal = "" + key;
                break;
              case STATE_INIT:
              case STATE_OPERATOR:
                // A '-' with no operand before it is a unary minus, so 2×-3 queues 2 3 NEGATIVE ×
                // and gives -6. A further '-' in OPERATOR_SUBTRACT state is ignored.
                state = STATE_OPERATOR_SUBTRACT;
                operatorStack[operatorTop++] = Operator.NEGATIVE;
                display.getText().append(key);
                display.setSelection(display.length());
                retVal = "" + key;
            }
            break;
          case '%':
            switch (state) {
              case STATE_INTEGER:
              case STATE_FLOAT:
                // Falls through: the number is committed, then '%' is stacked as a postfix
                // operator, so 50% gives 0.5.
                outputQueue[outputTop++] = new BigDecimal(currentInput.toString());
                currentInput.delete(0, currentInput.length());
              case STATE_NUM_COMPLETE:
              case STATE_PERCENT:
                handleOperator(key);
                retVal = "" + key;
            }
            break;
          case '(':
            switch (state) {
              case STATE_INIT:
              case STATE_OPERATOR:
              case STATE_OPERATOR_SUBTRACT:
                handleOperator(key);
                // Back to INIT, so what follows '(' is handled like the start of an expression,
                // including a unary minus.
                state = STATE_INIT;
                retVal = "" + key;
                break;
              case STATE_INTEGER:
              case STATE_FLOAT:
              case STATE_NUM_COMPLETE:
              case STATE_PERCENT:
                // A '(' right after an operand inserts × first, so 2(3) is evaluated as 2×(3).
                processKey('×');
                handleOperator(key);
                state = STATE_INIT;
                retVal = "" + key;
            }
            break;
          case ')':
            if (bracketDepth <= 0) break;
            switch (state) {
              case STATE_INTEGER:
              case STATE_FLOAT:
                outputQueue[outputTop++] = new BigDecimal(currentInput.toString());
                currentInput.delete(0, currentInput.length());
              case STATE_NUM_COMPLETE:
              case STATE_PERCENT:
                handleOperator(key);
                // The bracket now counts as a finished operand, so a digit after it inserts ×.
                state = STATE_NUM_COMPLETE;
                retVal = "" + key;
            }
        }
        if (key >= '0' && key <= '9')
          switch (state) {
            case STATE_OPERATOR:
            case STATE_INIT:
            case STATE_OPERATOR_SUBTRACT:
              state = STATE_INTEGER;
            case STATE_INTEGER:
            case STATE_FLOAT:
              currentInput.append(key);
              display.getText().append(key);
              display.setSelection(display.length());
              retVal = "" + key;
              break;
            case STATE_NUM_COMPLETE:
            case STATE_PERCENT:
              // A digit right after ')' or '%' inserts × first, so (2)3 becomes (2)×3.
              processKey('×');
              state = STATE_INTEGER;
              currentInput.append(key);
              display.getText().append(key);
              display.setSelection(display.length());
              retVal = "" + key;
          }
        break;
    }
    return retVal;
  }

  /**
   * 清空所有数据，重置键盘
   */
  public void reset() {
    // Also called before replaying text in the RESULT, ERROR and DELETE states.
    display.setText("");
    currentInput.delete(0, currentInput.length());
    operatorTop = 0;
    state = STATE_INIT;
    outputTop = 0;
    bracketDepth = 0;
    savedResult = null;
  }

  /**
   * Evaluates the postfix queue on numberStack. It yields "err" unless exactly one number remains,
   * and "err divide by 0" for a zero divisor.
   */
  @Override
  public String toString() {
    BigDecimal a, b;
    int top = 0;
    for (int i = 0; i < outputTop; ++i) {
      if (outputQueue[i] instanceof BigDecimal) {
        numberStack[top++] = (BigDecimal) outputQueue[i];
      } else if (outputQueue[i] instanceof Operator) {
        switch ((Operator) outputQueue[i]) {
          case ADD:
            // A binary operator with fewer than two operands ends evaluation with "0" rather than
            // an error.
            if (top < 2) return "0";
            b = numberStack[--top];
            a = numberStack[--top];
            numberStack[top++] = a.add(b);
            break;
          case SUBTRACT:
            if (top < 2) return "0";
            b = numberStack[--top];
            a = numberStack[--top];
            numberStack[top++] = a.subtract(b);
            break;
          case PERCENT:
            a = numberStack[--top];
            numberStack[top++] = a.divide(new BigDecimal(100), 12, BigDecimal.ROUND_HALF_UP);
            break;
          case MULTIPLY:
            if (top < 2) return "0";
            b = numberStack[--top];
            a = numberStack[--top];
            numberStack[top++] = a.multiply(b);
            break;
          case DIVIDE:
            if (top < 2) return "0";
            b = numberStack[--top];
            // Checked before popping the dividend, since BigDecimal.divide throws on a zero
            // divisor.
            if (b.signum() == 0) return "err divide by 0";
            a = numberStack[--top];
            // Keeps 18 decimal places, so 1÷3 gives 0.333333333333333333 before the final
            // rounding.
            numberStack[top++] = a.divide(b, 18, BigDecimal.ROUND_HALF_UP);
            break;
          case NEGATIVE:
            a = numberStack[--top];
            numberStack[top++] = a.negate();
        }
      }
    }
    if (top == 1) {
      // Rounds to 12 places, then strips trailing zeros, and the dot if nothing follows it. So 14
      // gives 14.000000000000 and then 14, 2.50 gives 2.5, and 1÷3 gives 0.333333333333.
      // toPlainString avoids exponent notation.
      String s = numberStack[0].setScale(12, BigDecimal.ROUND_HALF_UP).toPlainString();
      int idxDot = s.indexOf('.');
      if (idxDot >= 0) {
        for (int i = s.length() - 1; i > idxDot; --i) {
          if (s.charAt(i) != '0') return s.substring(0, i + 1);
        }
        return s.substring(0, idxDot);
      }
      return s;
    } else
      return "err";
  }
}
