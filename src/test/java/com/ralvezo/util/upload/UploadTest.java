/*
 * Sends uploads to the server's upload port, with S3Proxy in front of an in-memory jclouds blob
 * store, so stored objects can be listed afterwards. Each upload is a hand-built multipart body
 * with session and fileindex fields before the file. Session s1 belongs to alice, whose objects go
 * under the hex MD5 of "alice". Tests cover the bucket per path, stored key shapes, answer fields,
 * Minio naming and document URLs. They also cover avatar names from SHA-256 and the failure
 * messages for wrong types, unknown sessions and oversized files.
 */
package com.ralvezo.util.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazonaws.http.IdleConnectionReaper;
import com.google.gson.Gson;
import com.ralvezo.TestServer;
import com.ralvezo.server.config.ServerConfig;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.options.ListContainerOptions;
import org.junit.BeforeClass;
import org.junit.Test;

/** Uploads through the running server into S3Proxy, an in-memory S3 server on 127.0.0.1. */
public class UploadTest {

	/**
	 * Only a PDF header and end marker: /uploadfile answers it as pdf, and /uploadimage refuses
	 * it.
	 */
	private static final byte[] PDF = "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

	private static BlobStore blobStore;

	private static String userdir;

	@BeforeClass
	public static void start() throws Exception {
		// "transient" is jclouds' in-memory provider, so blobs live only as long as the JVM.
		blobStore = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
		// The server reaches S3Proxy through this URL, which is passed in as its bucket URLs.
		String s3Url = "http://127.0.0.1:" + TestServer.freePort();
		S3Proxy s3Proxy = S3Proxy.builder().blobStore(blobStore).endpoint(URI.create(s3Url))
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "local-identity", "local-credential").build();
		s3Proxy.start();
		// The three buckets the tests read back: avatar for /uploadavatar, image for /uploadimage,
		// file for /uploadfile.
		for (String bucket : new String[] { "avatar", "image", "file" })
			blobStore.createContainerInLocation(null, bucket);
		Path sessions = Files.createTempFile("sessions", ".properties");
		Files.writeString(sessions, "s1=alice\n");
		System.setProperty("sessions", sessions.toString());
		// BUCKET_FILE_URL is a different host so a document's answer URL shows which setting was
		// used. MAX_POST_FILE_SIZE 3000 refuses the 4000-byte upload but lets the small PNGs
		// through.
		TestServer.start("BUCKET_URL=" + s3Url, "BUCKET_IMAGE_URL=" + s3Url, "BUCKET_FILE_URL=http://files", "MAX_POST_FILE_SIZE=3000");
		// Lower-case hex MD5 of "alice", zero-padded to 32 digits, which is the directory the
		// stored keys start with.
		userdir = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("alice".getBytes())));
	}

	private static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An 8 by 8 image of all-zero pixels encoded as PNG, small enough for the size limit.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> upload(String path, String session, String filename, byte[] content, String... fieldsAfter) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Session and fileindex come before the file part; fileindex 3 must come back unchanged in
		// the answer.
		body.write(("--xb\r\nContent-Disposition: form-data; name=\"session\"\r\n\r\n" + session
				+ "\r\n--xb\r\nContent-Disposition: form-data; name=\"fileindex\"\r\n\r\n3\r\n"
				+ "--xb\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + filename
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		// Extra fields after the file part, each with value 1, used to check that later parts do
		// not store the file again.
		for (String field : fieldsAfter)
			body.write(("\r\n--xb\r\nContent-Disposition: form-data; name=\"" + field + "\"\r\n\r\n1").getBytes(StandardCharsets.UTF_8));
		body.write("\r\n--xb--\r\n".getBytes(StandardCharsets.UTF_8));
		String answer = TestServer.client().send(TestServer.request(ServerConfig.UPLOADFILE_PORT, path)
				.header("Content-Type", "multipart/form-data; boundary=xb")
				.POST(BodyPublishers.ofByteArray(body.toByteArray())).build(), BodyHandlers.ofString()).body();
		return new Gson().fromJson(answer, Map.class);
	}

	private static List<String> stored(String bucket) {
		List<String> names = new ArrayList<>();
		for (StorageMetadata blob : blobStore.list(bucket, ListContainerOptions.Builder.recursive()))
			names.add(blob.getName());
		return names;
	}

	@Test
	public void uploadsImageToImageBucket() throws Exception {
		// Counts registered S3 connection managers before the upload; the same count afterwards
		// shows the server's S3 client was shut down.
		int clients = IdleConnectionReaper.getRegisteredConnectionManagers().size();
		Map<String, Object> answer = upload("/uploadimage", "s1", "photo.png", png());
		assertEquals("the S3 client is shut down", clients, IdleConnectionReaper.getRegisteredConnectionManagers().size());
		assertEquals("success", answer.get("result"));
		Map<?, ?> content = (Map<?, ?>) answer.get("content");
		assertEquals("png", content.get("type"));
		assertEquals("3", content.get("fileindex"));
		assertEquals("photo.png", content.get("filename"));
		// The key is the URL without BUCKET_IMAGE_URL and "/image/": the user directory, the base
		// name, an underscore, digits and the extension.
		String key = ((String) content.get("url")).substring(ServerConfig.BUCKET_IMAGE_URL.length() + "/image/".length());
		assertTrue(key, key.matches(userdir + "/photo_\\d+\\.png"));
		assertTrue(stored("image").contains(key));
	}

	@Test
	public void fieldsAfterTheFileStoreItOnce() throws Exception {
		int before = stored("image").size();
		assertEquals("success", upload("/uploadimage", "s1", "once.png", png(), "note", "tag").get("result"));
		// Waits so that a second store finishing after the answer would still be counted.
		Thread.sleep(1000);
		assertEquals(before + 1, stored("image").size());
	}

	@Test
	public void minioProviderStoresNameAsGiven() throws Exception {
		// With s3provider Minio the key keeps the file name as given, with no numeric suffix.
		System.setProperty("s3provider", "Minio");
		try {
			assertEquals("success", upload("/uploadfile", "s1", "minio.png", png()).get("result"));
		} finally {
			System.clearProperty("s3provider");
		}
		assertTrue(stored("file").contains(userdir + "/minio.png"));
	}

	@Test
	public void documentsUseFileUrl() throws Exception {
		Map<?, ?> content = (Map<?, ?>) upload("/uploadfile", "s1", "doc.pdf", PDF).get("content");
		assertEquals("pdf", content.get("type"));
		// A document's URL starts with BUCKET_FILE_URL, not the image URL.
		assertTrue((String) content.get("url"), ((String) content.get("url")).startsWith("http://files/file/" + userdir + "/doc_"));
	}

	@Test
	public void avatarIsNamedAfterUser() throws Exception {
		// The avatar's file name is the hex SHA-256 of "alice_avatar" plus the extension, and its
		// key starts with the user directory.
		String sha = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest("alice_avatar".getBytes())));
		Map<?, ?> content = (Map<?, ?>) upload("/uploadavatar", "s1", "me.png", png()).get("content");
		assertEquals(sha + ".png", content.get("filename"));
		assertTrue(stored("avatar").stream().anyMatch(name -> name.startsWith(userdir + "/" + sha)));
	}

	@Test
	public void refusedUploadsSayWhy() throws Exception {
		assertEquals(Map.of("result", "fail", "content", "ERROR_FILE_TYPE_NOT_SUPPORTED"),
				upload("/uploadimage", "s1", "a.txt", "just some text".getBytes()));
		assertEquals(Map.of("result", "fail", "content", "ERROR_FILE_TYPE_NOT_SUPPORTED"), upload("/uploadimage", "s1", "doc.pdf", PDF));
		assertEquals(Map.of("result", "fail", "content", "ERROR_FILE_TYPE_NOT_SUPPORTED"), upload("/uploadimage?v=1", "s1", "doc.pdf", PDF));
		assertEquals(Map.of("result", "fail", "content", "ERROR_SNBSESSION_INVALID"), upload("/uploadimage", "nobody", "a.png", png()));
		assertEquals(Map.of("result", "fail", "content", "file size over limit"), upload("/uploadfile", "s1", "big.png", new byte[4000]));
	}
}
