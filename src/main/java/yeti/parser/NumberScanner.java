package yeti.parser;

/**
 * number scanner. Limitation this number scanner only supports Long and Double, if your language provides more than two
 * numeric types then you may want to copy this and update accordingly
 */
public class NumberScanner implements IScannable
{
	@Override
	public Symbol scan(CharacterScanner characterScanner, SymbolScanner symbolScanner) throws ParserException
	{
		// Only a digit starts a number here; no sign is read.
		if (Character.isDigit(characterScanner.ch))
		{
			StringBuilder sb = new StringBuilder();
			sb.append((char) characterScanner.ch);
			characterScanner.scan();
			while (Character.isDigit(characterScanner.ch))
			{
				sb.append((char) characterScanner.ch);
				characterScanner.scan();
			}
			// must discover the type of number now
			switch (characterScanner.ch)
			{
			case '.': // double
			{
				boolean fractional = false;
				sb.append('.');
				characterScanner.scan();
				while (Character.isDigit(characterScanner.ch))
				{
					sb.append((char) characterScanner.ch);
					fractional = true;
					characterScanner.scan();
				}
				if (!fractional)
				{
					// "12." becomes "12.0". "3.25" gives the double 3.25, while "42" with no point
					// gives the long 42.
					sb.append('0');
				}
				double value = Double.parseDouble(sb.toString());
				symbolScanner.setValue(YetiSymbol.DOUBLE_NUMBER, value);
				return YetiSymbol.DOUBLE_NUMBER;
			}
			default:
			{
				// Values above 9223372036854775807 throw NumberFormatException, not
				// ParserException.
				long value = Long.parseLong(sb.toString());
				symbolScanner.setValue(YetiSymbol.LONG_NUMBER, value);
				return YetiSymbol.LONG_NUMBER;
			}
			}
		}
		return YetiSymbol.NOT_RECOGNIZED;
	}
}
