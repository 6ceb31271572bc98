/* Stand-in for the outside library com.shinobiutil (no registry serves it): only the members this project calls.
 * getAuthenContext is a sign-in stand-in fed by the file named by -Dsessions (lines sessionid=username). */
package com.shinobiutil.util;

import com.shinobiutil.security.ShinobiContext;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public final class ShinobiUtil {

	private static final float JPEG_QUALITY = 0.7f;

	/** Lowercase hex SHA-256 of the UTF-8 text. */
	public static String SHA256(String text) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest)
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	/** Re-encodes the image: "jpg" as JPEG at a lower quality, anything else ("png") as PNG. */
	public static byte[] compressImage(byte[] content, String fileType) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(content));
		if (image == null)
			throw new IOException("unreadable image");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!"jpg".equalsIgnoreCase(fileType)) {
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		}
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(JPEG_QUALITY);
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(image, null, null), param);
		} finally {
			writer.dispose();
		}
		return out.toByteArray();
	}

	/** The user of the session in the -Dsessions file, or null when the property, file or id is absent. */
	public static ShinobiContext getAuthenContext(String sessionid) {
		String sessionsPath = System.getProperty("sessions");
		if (sessionsPath == null || sessionid == null)
			return null;
		Properties sessions = new Properties();
		try (InputStream is = new FileInputStream(sessionsPath)) {
			sessions.load(is);
		} catch (IOException e) {
			return null;
		}
		String username = sessions.getProperty(sessionid);
		return username == null ? null : new ShinobiContext(username.trim());
	}

	private ShinobiUtil() {
	}
}
