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
import java.util.zip.ZipEntry;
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
   private static final File   WEBAPP = new File("src/main/webapp").getAbsoluteFile();

   private static Server server;
   private static String base;

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder(new File("target").getAbsoluteFile());

   private File home;
   private File cfg;

   @BeforeClass
   public static void start() throws Exception
   {
      server = new Server(0);
      WebAppContext context = new WebAppContext();
      context.setDescriptor(new File(WEBAPP, "WEB-INF/web.xml").getPath());
      context.setResourceBase(WEBAPP.getPath());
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
      cfg = config("dir=" + home);
   }

   @Test
   public void listsEveryArchiveAndNoOtherFile() throws IOException
   {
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
      archive("a1.jar", "hello.txt", "hello world", "dir/b.txt", "abc");
      Files.write(new File(home, "bad.jar").toPath(), "not a zip".getBytes());

      String page = form("&fname=a1.jar", "");
      assertTrue(page.contains("File:&nbsp;a1.jar"));
      assertTrue(page.contains("hello.txt") && page.contains(">11</font>"));
      assertTrue(page.contains("dir/b.txt") && page.contains(">3</font>"));
      assertTrue(form("&fname=bad.jar", "").contains("File is corrupted"));
   }

   @Test
   public void showsConfigAndRereadsItWhenChanged() throws IOException
   {
      String rel = WEBAPP.toPath().relativize(config("dir=" + home + "\ntitle=First\nbgcolor=#123456").toPath()).toString();
      String page = send(rel, "", FORM, new byte[0], null);
      assertTrue(page.contains("<title>First</title>") && page.contains("bgcolor=\"#123456\""));

      File f = config("dir=" + home + "\ntitle=Second");
      f.setLastModified(f.lastModified() + 10000);
      assertTrue(send(rel, "", FORM, new byte[0], null).contains("<title>Second</title>"));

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

      String page = form("&what=Delete&fname=../other/keep.jar", "_x.txt=on");
      assertTrue(page.contains("name=\"a1.jar\"") && !page.contains("File:&nbsp;"));
      assertArrayEquals(before, Files.readAllBytes(keep.toPath()));
   }

   private File config(String text) throws IOException
   {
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

   private static byte[] jar(String... entries) throws IOException
   {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      try (ZipOutputStream z = new ZipOutputStream(b))
      {
         for (int i = 0; i < entries.length; i += 2)
         {
            ZipEntry e = new ZipEntry(entries[i]);
            e.setTime(1000000000000L);
            z.putNextEntry(e);
            z.write(entries[i + 1].getBytes());
         }
      }
      return b.toByteArray();
   }

   private String form(String query, String form) throws IOException
   {
      return send(cfg.getPath(), query, FORM, form.getBytes(), null);
   }

   private String send(String config, String query, String type, byte[] body, String agent) throws IOException
   {
      HttpURLConnection c = (HttpURLConnection) new URL(base + config + query).openConnection();
      if (agent != null) c.setRequestProperty("User-Agent", agent);
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", type);
      try (OutputStream out = c.getOutputStream())
      {
         out.write(body);
      }
      return new String(c.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
   }
}
