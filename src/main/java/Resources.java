import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the program's own files, packed with its classes.
 */
public final class Resources
{
	public static InputStream open(String name) throws IOException
	{
		InputStream in = Resources.class.getResourceAsStream(name);

		if (in == null)
			throw new IOException("no resource " + name);

		return in;
	}
}
