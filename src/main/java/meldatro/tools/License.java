package meldatro.tools;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;

/**
 * Checks a licence file signed by the maker. The file holds the licence lines, among them
 * "type=N", and ends with "signature=BASE64": a SHA256withRSA signature over the lines before it,
 * each ended by a line feed. Only the maker's private key can sign one; this class holds the
 * public key alone.
 */
public class License
{
	/**
	 * Base64 X.509 public key. Replacing it makes every licence signed for the old key invalid.
	 */
	private static final String MAKER_KEY =
		"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsy6YRUv2K+lFKxBd/u/7"
		+ "SMm6PqPKchObIAaJCnwPRipKkjRc2HWSzCuYUnqOn+BExIKIYxSoelAwLG8Pp2y+"
		+ "BzRofx6szU4sXztXE4M8xA/nHyC/3XrriIDzBXgPKzONwGAHEZLq4NANaqJ0NJ2V"
		+ "BDS3ivyiIHJFZO7u2pbxcKgGVvkce2IH6ClBmwvzdMXYw0L7C6ZB1wqvMYEp7ZsH"
		+ "SorgUzN8WYN7R3FjZ96S2BABh86dug7qLxXtWvXOfcPA4INiDDhwlw6qNtRk1crs"
		+ "NvtyoebIsdOcIzVkp/g+6VIaovbmfquaL2aDd/GY8PcFyHvNpTJJ6jbideNgliUX"
		+ "2QIDAQAB"
		;

	/**
	 * @return the licence type (0 or more) of a valid licence file, otherwise -1
	 */
	public static int checkLicense(String file)
	{
		try
		{
			// An empty file makes lines.get(-1) throw, which gives -1.
			List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
			String last = lines.get(lines.size() - 1);
			if (!last.startsWith("signature="))
				return -1;
			StringBuilder text = new StringBuilder();
			int type = -1;
			// The signature line itself is not part of the signed text.
			for (String line : lines.subList(0, lines.size() - 1))
			{
				// readAllLines drops the line endings, so CRLF and LF files produce the same
				// signed text.
				text.append(line).append('\n');
				if (line.startsWith("type="))
					type = Integer.parseInt(line.substring(5).trim());
			}
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.getDecoder().decode(MAKER_KEY)));
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(key);
			signature.update(text.toString().getBytes(StandardCharsets.UTF_8));
			if (!signature.verify(Base64.getDecoder().decode(last.substring(10).trim())))
				return -1;
			// A correctly signed file without a type line still gives -1.
			return (type >= 0) ? type : -1;
		}
		catch (Exception e)
		{
			return -1;
		}
	}
}
