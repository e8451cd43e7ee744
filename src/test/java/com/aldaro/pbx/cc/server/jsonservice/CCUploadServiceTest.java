/*
 * Starts Jetty on a free port with the web application under src/main/webapp, so /upload is
 * reached through the application's own servlet mapping. It then posts a hand-built multipart body
 * with an entity field and a file part. The test checks that the answer calls the parent page's
 * uploadComplete with the file name. It also checks that a large upload leaves no new upload_ file
 * in the system temp folder.
 */
package com.aldaro.pbx.cc.server.jsonservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/** The upload servlet as web.xml maps it in the web application. */
public class CCUploadServiceTest {

	@Test
	public void uploadAnswersWithTheFileName() throws Exception {
		// Port 0 lets the operating system pick a free port, which is read back from the first
		// connector after start.
		Server server = new Server(0);
		WebAppContext app = new WebAppContext("src/main/webapp", "/");
		// Parent-first class loading makes the web application use the classes on the test
		// classpath.
		app.setParentLoaderPriority(true);
		server.setHandler(app);
		server.start();
		try {
			int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			String answer = upload(port, "49,0.1\r\n");
			assertTrue(answer, answer.contains("parent.uploadComplete('rates.csv');"));

			// a file past the size kept in memory is written to a temporary file, which is removed
			File tmp = new File(System.getProperty("java.io.tmpdir"));
			// Names present before the upload are excluded, so leftovers from earlier runs do not
			// fail the test.
			List<String> before = Arrays.asList(tmp.list());
			// 3000 copies of an 8-byte line give 24000 bytes of file content.
			upload(port, "49,0.1\r\n".repeat(3000));
			List<String> left = new ArrayList<String>(Arrays.asList(tmp.list((dir, name) -> name.startsWith("upload_"))));
			left.removeAll(before);
			assertEquals(new ArrayList<String>(), left);
		} finally {
			server.stop();
		}
	}

	private static String upload(int port, String content) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/upload").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		// The boundary must match the one in the Content-Type header, and the content ends with
		// its own CRLF so the closing delimiter starts on a new line.
		String body = "--XyZ\r\nContent-Disposition: form-data; name=\"entity\"\r\n\r\ntenant\r\n"
				+ "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"rates.csv\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n" + content + "--XyZ--\r\n";
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		// Reading the input stream sends the request, and an error status makes getInputStream
		// throw, which fails the test.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
