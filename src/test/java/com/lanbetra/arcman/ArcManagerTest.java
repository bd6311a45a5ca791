/*
 * Integration tests that start one embedded Jetty server for the whole class and POST to /arcman,
 * passing the path of a config file in the query string. Each test gets a fresh folder holding a
 * home directory and a config file whose dir= line points at it. Helpers build zip archives in
 * memory, send URL-encoded forms or multipart uploads, and read replies as ISO-8859-1. Tests then
 * check either the returned HTML or the files left in home. start() must run before any request,
 * because base carries the port it picks.
 */
package com.lanbetra.arcman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
*         Drives ArcManager over HTTP in the web application that web.xml joins
*/
public class ArcManagerTest
{
   private static final String FORM = "application/x-www-form-urlencoded";
   /**
    * The boundary named here must match the one that multipart() writes into each body.
    */
   private static final String MULTIPART = "multipart/form-data; boundary=TestBoundary";
   private static final File   WEBAPP = new File("src/main/webapp").getAbsoluteFile();
   /**
    * Jetty's resource base and the parent of every temporary folder, so each test's config file
    * lies under it; the tests expect configs outside it to be refused.
    */
   private static final File   ROOT = new File("target/webroot").getAbsoluteFile();

   private static Server server;
   /**
    * Ends with "?config=", so callers append a config path and then any further parameters
    * starting with "&".
    */
   private static String base;

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder(ROOT);

   private File home;
   private File cfg;

   @BeforeClass
   public static void start() throws Exception
   {
      ROOT.mkdirs();
      // Port 0 lets the OS pick a free port, which is read back from the first connector below.
      server = new Server(0);
      WebAppContext context = new WebAppContext();
      context.setDescriptor(new File(WEBAPP, "WEB-INF/web.xml").getPath());
      context.setResourceBase(ROOT.getPath());
      context.setContextPath("/");
      server.setHandler(context);
      server.start();
      base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/arcman?config=";
   }

   @AfterClass
   public static void stop() throws Exception
   {
      server.stop();
   }

   @Before
   public void setUp() throws IOException
   {
      home = tmp.newFolder("home");
      // cfg is what form() sends, so most tests work on the home directory created here.
      cfg = config("dir=" + home);
   }

   @Test
   public void listsEveryArchiveAndNoOtherFile() throws IOException
   {
      // The upper-case A6.JAR expects archive extensions to be matched regardless of case.
      String[] names = { "a1.jar", "a2.zip", "a3.jar", "a4.zip", "a5.jar", "A6.JAR" };
      for (String name : names) archive(name, "x.txt", "x");
      Files.write(new File(home, "readme.txt").toPath(), "read me".getBytes());

      String page = form("", "");
      for (String name : names) assertTrue(name, page.contains("name=\"" + name + "\""));
      assertFalse(page.contains("readme.txt"));
   }

   @Test
   public void opensArchiveWithEntrySizes() throws IOException
   {
      // "hello world" is 11 bytes and "abc" is 3, giving the sizes asserted below; the <b> entry
      // name checks that names are HTML-escaped.
      archive("a1.jar", "hello.txt", "hello world", "dir/b.txt", "abc", "<b>x</b>.txt", "x");
      Files.write(new File(home, "bad.jar").toPath(), "not a zip".getBytes());

      String page = form("&fname=a1.jar", "");
      assertTrue(page.contains("File:&nbsp;a1.jar"));
      assertTrue(page.contains("hello.txt") && page.contains(">11</font>"));
      assertTrue(page.contains("dir/b.txt") && page.contains(">3</font>"));
      assertTrue(page.contains("&lt;b&gt;x&lt;/b&gt;.txt") && !page.contains("<b>x</b>"));
      assertTrue(form("&fname=%3Cb%3E.jar", "").contains("File:&nbsp;&lt;b&gt;.jar"));
      assertTrue(form("&fname=bad.jar", "").contains("File is corrupted"));
   }

   @Test
   public void showsConfigAndRereadsItWhenChanged() throws IOException
   {
      // Sends the config path relative to ROOT, so the server must resolve it against its resource
      // base.
      String rel = ROOT.toPath().relativize(config("dir=" + home + "\ntitle=First\nbgcolor=#123456").toPath()).toString();
      String page = send(rel, "", FORM, new byte[0], null);
      assertTrue(page.contains("<title>First</title>") && page.contains("bgcolor=\"#123456\""));

      File f = config("dir=" + home + "\ntitle=Second");
      // Moves the timestamp 10 s ahead so the change is seen even if the rewrite lands in the same
      // timestamp tick.
      f.setLastModified(f.lastModified() + 10000);
      assertTrue(send(rel, "", FORM, new byte[0], null).contains("<title>Second</title>"));

      // Configs outside ROOT, named by absolute path or by "..", must both be refused.
      File outside = new File(ROOT.getParentFile(), "outside.cfg");
      Files.write(outside.toPath(), ("dir=" + home).getBytes());
      assertTrue(send(outside.getPath(), "", FORM, new byte[0], null).contains("Invalid configuration file"));
      assertTrue(send("../outside.cfg", "", FORM, new byte[0], null).contains("Invalid configuration file"));

      config("title=No home");
      assertTrue(form("", "").contains("Invalid configuration file"));
      config("dir=" + archive("a1.jar", "x.txt", "x"));
      assertTrue(form("", "").contains("Invalid configuration file"));
   }

   @Test
   public void keepsFilesOutsideHomeDir() throws IOException
   {
      archive("a1.jar", "x.txt", "x");
      File other = tmp.newFolder("other");
      File keep = new File(other, "keep.jar");
      Files.write(keep.toPath(), jar("x.txt", "x", "y.txt", "y"));
      byte[] before = Files.readAllBytes(keep.toPath());

      // A fname that climbs out of home must leave that archive untouched and fall back to the
      // archive list.
      String page = form("&what=Delete&fname=../other/keep.jar", "_x.txt=on");
      assertTrue(page.contains("name=\"a1.jar\"") && !page.contains("File:&nbsp;"));
      assertArrayEquals(before, Files.readAllBytes(keep.toPath()));
   }

   @Test
   public void newNamesArchiveThatItsFirstEntryMakes() throws IOException
   {
      String page = form("", "what=New&fname=made");
      assertTrue(page.contains("File:&nbsp;made.jar"));
      String upload = page.substring(page.indexOf("name=\"upf\""));
      // "?config=" is 8 characters; the action runs up to the closing quote and already holds the
      // config path, so it is sent with an empty query.
      String action = upload.substring(upload.indexOf("?config=") + 8, upload.indexOf("\">"));
      assertTrue(action.endsWith("&what=Upload&fname=made.jar"));
      send(action, "", MULTIPART, multipart("new.txt", "first".getBytes()), null);
      assertEquals("{new.txt=first}", entries(new File(home, "made.jar")).toString());

      // Empty names and names that climb out of home both fall back to noname.jar inside home.
      assertTrue(form("", "what=New&fname=").contains("File:&nbsp;noname.jar"));
      assertTrue(form("", "what=New&fname=../escape").contains("File:&nbsp;noname.jar"));
      assertFalse(new File(tmp.getRoot(), "escape.jar").exists());
   }

   @Test
   public void uploadsArchiveByteForByte() throws IOException
   {
      // CRLF endings and a leading dash inside the data check that multipart parsing keeps line
      // breaks and boundary-like bytes intact.
      byte[] content = jar("a.txt", "line one\r\nline two\n", "b.txt", "-dash\r\n");
      String page = send(cfg.getPath(), "&what=Upload", MULTIPART, multipart("up.jar", content), null);
      assertArrayEquals(content, Files.readAllBytes(new File(home, "up.jar").toPath()));
      assertTrue(page.contains("name=\"up.jar\""));
   }

   @Test
   public void uploadsEntryIntoArchive() throws IOException
   {
      File a1 = archive("a1.jar", "a.txt", "alpha", "b.txt", "beta");
      send(cfg.getPath(), "&what=Upload&fname=a1.jar", MULTIPART, multipart("c.txt", "gamma\r\n".getBytes()), null);
      assertEquals("{a.txt=alpha, b.txt=beta, c.txt=gamma\r\n}", entries(a1).toString());

      byte[] before = Files.readAllBytes(a1.toPath());
      // An upload part with an empty filename must leave the archive unchanged.
      send(cfg.getPath(), "&what=Upload&fname=a1.jar", MULTIPART, multipart("", new byte[0]), null);
      assertArrayEquals(before, Files.readAllBytes(a1.toPath()));

      byte[] damaged = jar("a.txt", "alpha", "b.txt", "beta");
      // In a zip local header, byte 26 holds the name length and byte 28 the extra-field length,
      // after 30 fixed bytes; for "a.txt" with no extra field that gives 30+5+0 = 35. This only
      // holds while both lengths are below 128.
      damaged[30 + damaged[26] + damaged[28]] = (byte) 0xff;   // first entry's data
      Files.write(a1.toPath(), damaged);
      // Uses the status code rather than read(), because HttpURLConnection throws on
      // getInputStream for a 500 reply; the damaged file must stay byte-identical.
      assertEquals(500, connect(cfg.getPath(), "&what=Upload&fname=a1.jar", MULTIPART, multipart("c.txt", "gamma".getBytes()), null).getResponseCode());
      assertArrayEquals(damaged, Files.readAllBytes(a1.toPath()));
   }

   @Test
   public void downloadsSelectedArchives() throws IOException
   {
      String a1 = new String(Files.readAllBytes(archive("a1.jar", "a.txt", "alpha").toPath()), StandardCharsets.ISO_8859_1);
      String a2 = new String(Files.readAllBytes(archive("a2.zip", "b.txt", "beta").toPath()), StandardCharsets.ISO_8859_1);
      archive("a3.jar", "c.txt", "gamma");

      // The same request is sent twice: this agent expects both archives in one multipart reply,
      // while the MSIE 6.0 agent below expects exactly one archive's bytes as the whole body.
      HttpURLConnection c = connect(cfg.getPath(), "", FORM, "what=Download&a1.jar=on&a2.zip=on".getBytes(), "Mozilla/5.0");
      String body = read(c);
      assertEquals("multipart/x-mixed-replace;boundary=ColdJava", c.getContentType());
      assertTrue(body.contains(a1) && body.contains(a2) && !body.contains("gamma"));

      body = read(connect(cfg.getPath(), "", FORM, "what=Download&a1.jar=on&a2.zip=on".getBytes(), "Mozilla/4.0 (compatible; MSIE 6.0)"));
      assertTrue(body.equals(a1) || body.equals(a2));
   }

   @Test
   public void downloadsSelectedEntries() throws IOException
   {
      archive("a1.jar", "a.txt", "alpha", "b.txt", "beta", "c.txt", "gamma");
      // Entry checkboxes carry a "_" prefix, while archive checkboxes use the bare archive name.
      HttpURLConnection c = connect(cfg.getPath(), "&fname=a1.jar", FORM, "what=Download&_a.txt=on&_c.txt=on".getBytes(), null);
      String body = read(c);
      assertEquals("multipart/x-mixed-replace;boundary=ColdJava", c.getContentType());
      assertTrue(body.contains("alpha") && body.contains("gamma") && !body.contains("beta"));
   }

   @Test
   public void deletesSelectedArchives() throws IOException
   {
      File a1 = archive("a1.jar", "a.txt", "alpha");
      File a2 = archive("a2.zip", "b.txt", "beta");
      File a3 = archive("a3.jar", "c.txt", "gamma");
      form("", "what=Delete&a1.jar=on&a2.zip=on");
      assertFalse(a1.exists() || a2.exists());
      assertTrue(a3.exists());
   }

   @Test
   public void deletesSelectedEntriesAndEmptiedArchive() throws IOException
   {
      File a1 = archive("a1.jar", "a.txt", "alpha", "b.txt", "beta", "c.txt", "gamma");
      form("&fname=a1.jar", "what=Delete&_a.txt=on&_c.txt=on");
      assertEquals("{b.txt=beta}", entries(a1).toString());
      // Deleting the last remaining entry must remove the archive file itself.
      form("&fname=a1.jar", "what=Delete&_b.txt=on");
      assertFalse(a1.exists());
   }

   private File config(String text) throws IOException
   {
      // Always the same name, so a later call overwrites the file in place, and the path held in
      // cfg stays valid.
      File f = new File(tmp.getRoot(), "arcman.cfg");
      Files.write(f.toPath(), text.getBytes());
      return f;
   }

   private File archive(String name, String... entries) throws IOException
   {
      File f = new File(home, name);
      Files.write(f.toPath(), jar(entries));
      return f;
   }

   /**
    * Takes name/content pairs; an odd count throws ArrayIndexOutOfBoundsException at entries[i +
    * 1].
    */
   private static byte[] jar(String... entries) throws IOException
   {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      try (ZipOutputStream z = new ZipOutputStream(b))
      {
         for (int i = 0; i < entries.length; i += 2)
         {
            ZipEntry e = new ZipEntry(entries[i]);
            // A fixed time makes equal arguments produce identical bytes.
            e.setTime(1000000000000L);
            z.putNextEntry(e);
            z.write(entries[i + 1].getBytes());
         }
      }
      return b.toByteArray();
   }

   private static Map<String, String> entries(File f) throws IOException
   {
      // LinkedHashMap keeps zip order, so comparing toString() also checks entry order.
      Map<String, String> m = new LinkedHashMap<>();
      try (ZipFile z = new ZipFile(f))
      {
         for (Enumeration<? extends ZipEntry> en = z.entries(); en.hasMoreElements();)
         {
            ZipEntry e = en.nextElement();
            m.put(e.getName(), new String(z.getInputStream(e).readAllBytes()));
         }
      }
      return m;
   }

   private static byte[] multipart(String filename, byte[] content)
   {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      b.writeBytes(("--TestBoundary\r\nContent-Disposition: form-data; name=\"fname\"; filename=\"" + filename
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes());
      b.writeBytes(content);
      b.writeBytes("\r\n--TestBoundary--\r\n".getBytes());
      return b.toByteArray();
   }

   private String form(String query, String form) throws IOException
   {
      return send(cfg.getPath(), query, FORM, form.getBytes(), null);
   }

   private String send(String config, String query, String type, byte[] body, String agent) throws IOException
   {
      return read(connect(config, query, type, body, agent));
   }

   private static HttpURLConnection connect(String config, String query, String type, byte[] body, String agent) throws IOException
   {
      // No "?" is added, so query must start with "&" or be empty.
      HttpURLConnection c = (HttpURLConnection) new URL(base + config + query).openConnection();
      if (agent != null) c.setRequestProperty("User-Agent", agent);
      // Setting doOutput makes the request a POST; the response is not read here, so callers can
      // check the status first.
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", type);
      try (OutputStream out = c.getOutputStream())
      {
         out.write(body);
      }
      return c;
   }

   private static String read(HttpURLConnection c) throws IOException
   {
      // ISO-8859-1 maps each byte to one char, so archive bytes inside a reply can be compared
      // exactly with contains() or equals().
      return new String(c.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
   }
}
