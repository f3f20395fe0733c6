/*
 * Splits a CSS source string into tokens one at a time, keeping only the latest token in the
 * public fields tokenType, tokenText and tokenNumber. nextToken skips or reports whitespace, then
 * hands the character in current to readToken, which dispatches on it and fills the fields through
 * readWord, readQuoted, readEscape and readNumber. nextToken repeats this while readToken reports
 * skipped input such as comments. All readers share one cursor: position indexes the next unread
 * character and current holds the one being examined, -1 at the end, or -99 once it has been
 * consumed and must be read again. The constructor already reads the first token, so callers
 * inspect the fields before their first nextToken call.
 */
package unnamed;

public final class CssTokenizer
{
	private String source;
	/**
	 * Index of the next unread character in source; only readChar advances it, and the '-' case
	 * peeks at it without moving it.
	 */
	private int position;
	private int current = -99;
	/**
	 * Counts LF characters passed by skipWhitespace and inside block comments.
	 */
	private int lineCount;
	/**
	 * Negative values name token kinds as set in readToken and readNumber; a single punctuation
	 * character is reported as its own character code, e.g. 59 for ';'.
	 */
	public int tokenType;
	public String tokenText;
	/**
	 * Numbers are scaled by 1000 and truncated, so "12.5" gives 12500 and "0.0005" gives 0.
	 */
	public int tokenNumber;
	public String input;

	public CssTokenizer(String input, String source)
	{
		this.input = input;
		this.source = source;
		this.nextToken(false);
	}

	/**
	 * Returns the new tokenType. With stopAtWhitespace set, a run of characters up to code 32
	 * becomes its own -14 token, already consumed, with current on the next character; otherwise
	 * such runs are skipped and -1 is returned at the end of input.
	 */
	public final int nextToken(boolean stopAtWhitespace)
	{
		do
		{
			// Cleared every round so a token that sets no text or number does not keep the
			// previous token's values.
			this.tokenText = "";
			this.tokenNumber = 0;
			if (this.current == -99)
			{
				this.current = this.readChar();
			}
			if (this.current == -1)
			{
				this.tokenType = -1;
				return -1;
			}
			if (this.current <= 32)
			{
				this.skipWhitespace();
				if (stopAtWhitespace)
				{
					this.tokenType = -14;
					return this.tokenType;
				}
				if (this.current == -1)
				{
					this.tokenType = -1;
					return -1;
				}
			}
		}
		while (this.readToken());

		return this.tokenType;
	}

	// Returns true when the input read was skipped and another token has to be read.
	private boolean readToken()
	{
		// Each case leaves current either on the first character after the token, for the next
		// call to start from, or at -99 when the token's last character was consumed.
		switch (this.current)
		{
			default:
				// '#', '.', '@', '|', '~' and '<' have their own cases below, so they never reach
				// this lookup.
				if ("~|<>+*()[]{}.,;*:%=!@#".indexOf((char) this.current) != -1)
				{
					this.tokenType = this.current;
					this.current = -99;
				}
				else
				{
					// readWord always takes the current character, then stops before punctuation,
					// blanks or '/', leaving that stopping character in current.
					this.tokenText = this.readWord();
					// A word directly followed by '(' is a function name, -16, with the '('
					// consumed; "url(" is read whole instead, its argument becoming the text of a
					// -10 token.
					if (this.current == 40)
					{
						if (this.tokenText.equals("url"))
						{
							this.current = this.readChar();
							this.skipWhitespace();
							switch (this.current)
							{
								case 34: // '"'
									this.current = this.readChar();
									this.tokenText = this.readQuoted('"');
									// The -99 sentinel counts as whitespace, so this reads on past
									// the quote. The next line then drops the first non-blank character,
									// normally the closing ')'.
									this.skipWhitespace();
									this.current = -99;
									break;

								case 39: // '\''
									this.current = this.readChar();
									this.tokenText = this.readQuoted('\'');
									this.skipWhitespace();
									this.current = -99;
									break;

								default:
									// Unquoted argument: readQuoted(')') takes everything up to
									// the ')' and consumes it, so "url(a.png )" gives "a.png " and
									// "url()" an empty text.
									this.tokenText = this.readQuoted(')');
								break;
							}
							this.tokenType = -10;
							break;
						}
						this.tokenType = -16;
						this.current = -99;
					}
					else
					{
						// Plain word, -2; its delimiter stays in current for the next token.
						this.tokenType = -2;
					}
				}
				break;
		
			case 35:
				// Hash token -6: the character after '#' is always taken, then letters, digits,
				// '-' and '_', so "#fff;" gives "fff" with ';' left in current.
				StringBuffer buffer = new StringBuffer();
				this.current = this.readChar();
				do
				{
					buffer.append((char) this.current);
					this.current = this.readChar();
				}
				while ((this.current >= 48 && this.current <= 57) || (this.current >= 97 && this.current <= 122) || (this.current >= 65 && this.current <= 90) || (this.current == 45) || (this.current == 95));
				this.tokenType = -6;
				this.tokenText = buffer.toString();
				break;
		
			case 39: // '\''
				this.current = this.readChar();
				// String token -4 without its quotes; readQuoted also consumes the closing quote.
				this.tokenText = this.readQuoted('\'');
				this.tokenType = -4;
				break;
		
			case 34: // '"'
				this.current = this.readChar();
				this.tokenText = this.readQuoted('"');
				this.tokenType = -4;
				break;
		
			case 47: // '/'
				this.current = this.readChar();
				switch (this.current)
				{
					case 42: // '*'
						this.current = this.readChar();
						int previous;
						do
						{
							previous = this.current;
							this.current = this.readChar();
							if (this.current == 10)
							{
								lineCount++;
							}
						}
						while (this.current != -1 && (previous != 42 || this.current != 47));
						this.current = -99;
						return true;
				
					case 47: // '/'
						// Stops on the CR or LF, which stays in current and is then handled by
						// nextToken like any blank: skipped (and counted if LF) or reported as
						// -14.
						do
						{
							this.current = this.readChar();
						}
						while (this.current != 10 && this.current != 13 && this.current != -1);
						return true;
				
					default:
						// Lone '/': the character after it stays in current.
						this.tokenType = 47;
					break;
				}
				break;
		
			case 48: // '0'
			case 49: // '1'
			case 50: // '2'
			case 51: // '3'
			case 52: // '4'
			case 53: // '5'
			case 54: // '6'
			case 55: // '7'
			case 56: // '8'
			case 57: // '9'
				// readNumber also takes a following '%' or letter unit into the same token.
				this.readNumber(false);
				break;
		
			case 46: // '.'
				this.current = this.readChar();
				// ".5" becomes a number via readNumber(true) with current on the '5', giving 500.
				if (this.current >= 48 && this.current <= 57)
				{
					this.readNumber(true);
					break;
				}
				// Plain '.', with the character after it left in current.
				this.tokenType = 46;
				break;
		
			case 64: // '@'
				this.current = this.readChar();
				// At-keyword -3; tokenText leaves out the '@', so "@media" gives "media".
				this.tokenText = this.readWord();
				this.tokenType = -3;
				break;
		
			case 45: // '-'
				this.current = this.readChar();
				if (this.current == 45)
				{
					this.current = this.readChar();
					if (this.current == 62)
					{
						this.current = this.readChar();
						this.tokenText = "-->";
						this.tokenType = -20;
						break;
					}
					// "--name", such as a custom property, keeps both hyphens.
					if (this.current > 32 && this.current != 45)
					{
						this.tokenText = (new StringBuffer()).append("--").append(this.readWord()).toString();
						this.tokenType = -2;
						break;
					}
				}
				// A minus before a digit, or before a '.' whose next character is a digit, starts
				// a negative number: "-2px" gives -2000 with unit "px", and "-.5" gives -500.
				if ((this.current >= 48 && this.current <= 57) || (this.current == 46 && this.position < this.source.length() && Character.isDigit(this.source.charAt(this.position))))
				{
					this.readNumber(false);
					this.tokenNumber = -this.tokenNumber;
					break;
				}
				// Reached only after "--" followed by a third '-': the first two are dropped, and
				// since current still holds the third, the loop restarts '-' handling from it, so
				// "---x" gives the word "-x".
				if (this.current == 45)
				{
					return true;
				}
				// A '-' before a blank or the end is a lone minus, as in spaced arithmetic.
				if (this.current <= 32)
				{
					// This also covers "--" before a blank or the end, which yields a single 45
					// token.
					this.tokenType = 45;
					break;
				}
				// Any other '-' starts a word that keeps the hyphen, e.g. "-foo-bar".
				this.tokenText = (new StringBuffer()).append('-').append(this.readWord()).toString();
				this.tokenType = -2;
				break;
		
			case 60: // '<'
				// '<' never forms a token on its own: only "<!--" gives one (-19, with current on
				// the next character), and anything else is skipped.
				this.current = this.readChar();
				if (this.current == 33)
				{
					this.current = this.readChar();
					if (this.current == 45)
					{
						this.current = this.readChar();
						if (this.current == 45)
						{
							this.current = this.readChar();
							this.tokenText = "<!--";
							this.tokenType = -19;
							break;
						}
					}
				}
				// The character where the match failed is dropped too, unless it is another '<',
				// which is kept so "<<!--" still matches; "<a" is skipped entirely.
				if (this.current != 60)
				{
					this.current = -99;
				}
				return true;
		
			case 124: // '|'
				this.current = this.readChar();
				// "|=" gives -18 with both characters consumed; otherwise 124 is returned and the
				// next character stays in current.
				if (this.current == 61)
				{
					this.tokenType = -18;
					this.current = -99;
				}
				else
				{
					this.tokenType = 124;
				}
				break;
		
			case 126: // '~'
				this.current = this.readChar();
				// Same pattern as '|', with -17 for "~=".
				if (this.current == 61)
				{
					this.tokenType = -17;
					this.current = -99;
				}
				else
				{
					this.tokenType = 126;
				}
				break;
		}
		return false;
	}

	/**
	 * Backslash escapes are decoded on the way, so an escaped delimiter stays in the word: "a\:b"
	 * gives "a:b".
	 */
	private String readWord()
	{
		StringBuffer buffer = new StringBuffer();
		do
		{
			if (this.current == 92)
			{
				buffer.append(this.readEscape());
			}
			else
			{
				buffer.append((char) this.current);
				this.current = this.readChar();
			}
		}
		while ("~|<>+*()[]{}.,;*:%=!@#".indexOf(this.current) == -1 && this.current > 32 && this.current != 47);
		return buffer.toString();
	}

	/**
	 * Advances until current is above 32 or the input ends, adding each LF to lineCount.
	 */
	private void skipWhitespace()
	{
		while (this.current <= 32 && this.current != -1)
		{
			if (this.current == 10)
			{
				this.lineCount++;
			}
			this.current = this.readChar();
		}
	}

	/**
	 * Expects current on the first character after the opening quote. Reading stops at the
	 * terminator, a CR or LF, or the end, and current then becomes -99, so that stopping character
	 * is consumed whichever it is; an unclosed string ends at its line break.
	 */
	private String readQuoted(char terminator)
	{
		StringBuffer buffer = new StringBuffer();
		do
		{
			if (this.current == terminator || this.current == -1)
			{
				break;
			}
			if (this.current == 10 || this.current == 13)
			{
				break;
			}
			if (this.current == 92)
			{
				buffer.append(this.readEscape());
			}
			else
			{
				buffer.append((char) this.current);
				this.current = this.readChar();
			}
		}
		while (true);
		this.current = -99;
		return buffer.toString();
	}

	/**
	 * Called with current on the backslash. Up to 6 hex digits give the code, otherwise
	 * the next character is taken literally.
	 */
	private char readEscape()
	{
		int digits = 0;
		int value = 0;
		this.current = this.readChar();
		while (digits < 6 && ((this.current >= 48 && this.current <= 57) ||
				(this.current >= 97 && this.current <= 102) ||
				(this.current >= 65 && this.current <= 70)))
		{
			digits++;
			value = (value << 4) + Character.digit((char) this.current, 16);
			this.current = this.readChar();
		}
		// No hex digit follows: the escaped character is taken as is, e.g. "\;" gives ';'.
		if (digits == 0)
		{
			value = this.current;
			this.current = this.readChar();
		}
		else if (this.current <= 32)
		{
			// A single blank after a hex escape ends it and is consumed: "\41 b" gives 4*16+1 =
			// 65, with current left on 'b'.
			this.current = this.readChar();
		}
		// Codes above 0xFFFF keep only their low 16 bits in this cast.
		return (char) value;
	}

	/**
	 * Expects current on the first digit, or on the first fractional digit when fraction is true.
	 * Every digit goes into value; divisor stays 0 through the integer part, becomes 1 at '.',
	 * then gains a factor 10 per later digit, and value*1000/divisor is the result. "12.5" gives
	 * value 125 and divisor 10, so 12500; for "12" divisor stays 0 and the result is 12000.
	 */
	private void readNumber(boolean fraction)
	{
		long value = 0L;
		long divisor = fraction ? 1L : 0L;
		do
		{
			if (this.current == 46)
			{
				divisor = 1L;
			}
			else
			{
				value *= 10L;
				value += this.current - 48L;
				divisor *= 10L;
			}
			this.current = this.readChar();
		}
		while ((this.current >= 48 && this.current <= 57) || this.current == 46);
		value *= 1000L;
		if (divisor != 0L)
		{
			value /= divisor;
		}
		// Results beyond Integer.MAX_VALUE, i.e. source values above 2147483, wrap when cast to
		// int.
		this.tokenNumber = (int) value;
		// A '%' right after the digits gives -8 and is consumed; letters give -9 with the unit in
		// tokenText, e.g. "10px" gives 10000 and "px"; anything else leaves a bare number, -7.
		if (this.current == 37)
		{
			this.tokenType = -8;
			this.current = -99;
			this.tokenText = "%";
		}
		else if ((this.current >= 97 && this.current <= 122) ||
				(this.current >= 65 && this.current <= 90))
		{
			StringBuffer unit = new StringBuffer();
			do
			{
				unit.append((char) this.current);
				this.current = this.readChar();
			}
			while ((this.current >= 97 && this.current <= 122) ||
					(this.current >= 65 && this.current <= 90));
			this.tokenType = -9;
			this.tokenText = unit.toString();
		}
		else
		{
			this.tokenType = -7;
			this.tokenText = "";
		}
		return;
	}

	/**
	 * Returns -1 at and after the end without moving position, so repeated calls there keep
	 * returning -1.
	 */
	private int readChar()
	{
		if (this.position >= this.source.length())
		{
			return -1;
		}
		else
		{
			return this.source.charAt(this.position++);
		}
	}
}
