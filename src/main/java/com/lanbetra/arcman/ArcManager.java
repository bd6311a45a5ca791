/*
 * Serves pages for browsing and editing jar and zip archives kept in one home directory, which is
 * named by a key=value configuration file. Every request goes through doGet. It picks the
 * configuration from an init parameter or the query string, loads it through getUserConfig into
 * the shared configs cache, and dispatches on the what value and the fname query value to list,
 * show, delete, download, create or upload. Archive edits copy the kept entries into a temporary
 * file in the home directory and then swap it in for the original. The generated pages post back
 * to the same URL through forms mf and upf, whose buttons call embedded JavaScript that fills the
 * hidden what field.
 */
package com.lanbetra.arcman;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**       
*         Manager of jar/zip files via browser
*/
public class ArcManager extends HttpServlet
{
   private static final String VERSION   = "ver. 1.9";
   private static final String CPR       = "&copy;&nbsp;<a href=\"mailto:info@vendor.example\">Vendor</a> ";
   /**
    * Keys read from the configuration file; dir is the home directory that every file operation
    * resolves names against.
    */
   private static final String DIR       = "dir";
   private static final String BGCOLOR   = "bgcolor";
   private static final String FGCOLOR   = "fgcolor";
   private static final String VISICOLOR = "visicolor";
   private static final String TITLE     = "title";
   private static final String FACE      = "face";
   private static final String SIZE      = "size";
   private static final String DEFEXT    = ".jar";   
   private static final String FONT      = "font";
   private static final String BODY      = "body";    
   /**
    * The header key names a file whose text getBanner copies verbatim above the page title.
    */
   private static final String HEAD      = "header";
   /**
    * readConfig replaces the date pattern string stored under this key with a SimpleDateFormat
    * built from it.
    */
   private static final String DATE      = "date";
   /**
    * Holds the configuration file's lastModified value as a string, so getUserConfig can tell when
    * the cached copy is stale.
    */
   private static final String EDITED    = "edited";
   private static final String STYLE     = "style";

   private static final String DEFBGCOLOR   = "#3366FF";
   private static final String DEFFGCOLOR   = "#FFFFFF";
   private static final String DEFVISICOLOR = "#FFFF00";
   private static final String DEFTITLE     = "Jar/Zip file manager";
   private static final String DEFDEFEXT    = ".jar";
   private static final String DEFAULT_FILE = "noname"; 

   
   /**
    * Separator between the parts of a multi-file download sent as multipart/x-mixed-replace.
    */
   private static final String BOUNDARY = "ColdJava";
   private static final String JAR      = ".jar";
   private static final String ZIP      = ".zip";
   private static final String GZ       = ".gz";

   /**
    * Name of the form field and query key whose value, one of the four button names below, selects
    * the operation in doGet.
    */
   private static final String ACTION   = "what";
   private static final String UPLOAD   = "Upload";
   private static final String DELETE   = "Delete";
   private static final String DOWNLOAD = "Download";
   private static final String NEW      = "New";
   /**
    * Used both as the query key for the open archive and as the name of the text and file inputs
    * in getButtons.
    */
   private static final String FNAME    = "fname";
   private static final String CONFIG   = "config";
     
   private static String separator;
   private static String NEWLINE;
   
   /**
    * Cache of parsed configurations keyed by configuration name, shared by every instance and
    * recreated empty by each init call.
    */
   private static Hashtable  configs=null;
   private static final int BUFFER_SIZE = 4096;
   /**
    * Used to map the web application root to a real path for lookupFile and the check in doGet.
    */
   private ServletContext context;
   
   public void init(ServletConfig config) throws ServletException 
   {
      super.init(config);
      this.context = config.getServletContext();
      separator=System.getProperty("file.separator");
      NEWLINE=System.getProperty("line.separator");
      configs=new Hashtable();
   }
   /**
    * Form posts and multipart uploads go through the same dispatcher as links.
    */
   public void doPost(HttpServletRequest  request,HttpServletResponse response)  throws ServletException, IOException
   {
      doGet(request,response);
   }

   public  void doGet(HttpServletRequest  request,HttpServletResponse response)  throws ServletException, IOException
   {
      String fname="";
      String config=null;
      String action   =null;
      // The request URL with any query part cut off becomes the target of every generated form and
      // link.
      String p=HttpUtils.getRequestURL(request).toString();
      int i;
      if ((i=p.indexOf("?"))>0) p=p.substring(0,i);
      
      String qs=request.getQueryString(); 
      
      // The init parameter wins; otherwise the whole query string stands for the configuration.
      // With query config=a.cfg&fname=x.jar, cf becomes a.cfg. With the bare query a.cfg, which is
      // the form the close and list links produce, getFromQuery returns an empty string and cf
      // falls back to a.cfg.
      config=getInitParameter(CONFIG);
      if (config==null) config=qs;
      String cf = getFromQuery(config,CONFIG+'=');
      if (cf.length()==0) cf=config;
      // a config named by the query string must lie in the web application's root
      if (cf!=null && getInitParameter(CONFIG)==null && !lookupFile(cf).getCanonicalPath().startsWith(new File(context.getRealPath("/")).getCanonicalPath()+separator)) cf=null;
      // The open archive comes only from the query string, never from a posted field.
      fname=getFromQuery(qs,FNAME+'=');
          
      // Null when no configuration was given or its home directory is missing or cannot be listed.
      Hashtable cnf=getUserConfig(cf);
      String what = request.getParameter(ACTION);           
      if (cnf==null) 
      {
            PrintWriter out = response.getWriter();
            response.setContentType("text/html");
            out.println("<html>");
            out.println("<br><br>Invalid configuration file. Check out home directory.");
            out.println("</html>");
            out.close();
            return;                                     
      }
      // A form field wins. The upload form's what travels in its action URL, because getParameter
      // does not parse a multipart body.
      if (what==null && (action=getFromQuery(qs,ACTION+'=')).length()>0) what=action;

      // An archive name that resolves outside the home directory drops the request back to the
      // archive listing.
      if (fname.length()>0 && !inDir((String)cnf.get(DIR),fname))
      {
         showArcs(cf,cnf,p, request,response);
         return;
      }

      if (what==null)
      {
         if (fname.length()==0)
            showArcs(cf,cnf,p, request,response);
         else
            showFile(cf,p, fname,cnf, request,response);
      }
      else if (what.equals(DELETE))
      {
         if (fname.length()==0)
         {
            //
            // delete jar/zip file
            //
            deleteArcs(cnf,request);
            showArcs(cf,cnf,p, request,response);
         }
         else
         {
            // 
            // delete entries from archive
            // 
            deleteEntries(cnf,fname,request);
            showFile(cf,p,fname,cnf,request,response); 
         }
      }
      else if (what.equals(DOWNLOAD))
      {
         if (fname.length()==0)
            // 
            // download jar/zips
            // 
            downloadFile(cnf,request,response);
         else 
            // 
            // download single entry
            // 
            downloadEntry(cf,p,fname,cnf,request,response);
      }
      else if (what.equals(NEW))
         showFile(cf,p,getFileName(cnf,request),cnf,request,response);
      else if (what.equals(UPLOAD))
      {
         if (fname.length()==0)
            // 
            // upload jar/zips
            // 
            uploadFile(cf,p,cnf,request,response);
         else 
            // 
            // upload entry
            // 
            uploadEntry(cf,p,cnf,fname,request,response);
      }
   }
   public String getServletInfo()
   {
      return "ArcManager: jar/zip file servlet "+VERSION+" "+CPR;
   }
   /**
    * Reads one file part from the multipart request body and stores it as an entry of archive
    * name, replacing an entry of the same name. The file part is copied line by line from the raw
    * request bytes.
    */
   private void uploadEntry(String cname,String path,Hashtable cnf,String name,HttpServletRequest  request,HttpServletResponse response) throws IOException
   {
      //
      // dump entry into archive (overwrite if neseccery)
      // 
      ServletInputStream in =request.getInputStream();
      // A null encoding makes readLine decode with the platform default. The decoded text is only
      // matched against; the raw bytes are what get written.
      String            ec  =request.getCharacterEncoding();
      String  boundary      =request.getContentType();
      String  next          =null;
      String  tmp           =null;
      
      String  dir     =(String)cnf.get(DIR);
      String  tmpFile   =dir+getId();
      byte[]  buf     =new byte[BUFFER_SIZE];
      byte[]  nextBuf =new byte[BUFFER_SIZE];
      int[]   len     =new int[1];
      int[]   nl      =new int[1];
      
      //  
      // determine boundary
      //
      int i;
      // A content type of multipart/form-data; boundary=XYZ gives the delimiter prefix --XYZ,
      // which starts each part line in the body.
      if ((i=boundary.indexOf("boundary="))!=-1)
      {
         boundary=boundary.substring(i+9);
         boundary="--"+boundary;
      }
 
      // 
      // positioning to the row containing name of the target
      //
      while ((tmp=readLine(buf,len,in,ec))!=null)
      {
         i=tmp.indexOf("filename="); 
         if (i<0) continue;
         tmp=tmp.substring(i+10);   
         i=tmp.indexOf("\"");      
         if (i>0) tmp=tmp.substring(0,i);      
         break;
      }  
      String src=tmp;                        

      // The body ended without a file part.
      if (src==null) 
      {
         showFile(cname,path,name,cnf,request,response);
         return;
      }
      
      src=src.trim();
      // An empty filename="" leaves a lone quote, because the closing quote sits at index 0 and
      // the cut at the quote needs an index above 0.
      if (src.equals("\"")) 
      {
         showFile(cname,path,name,cnf,request,response);
         return;
      }

      // 
      // strip off slashes 
      //
      src=getFileName(src);
          
      // After Content-Disposition comes Content-Type and then a blank line; reading again consumes
      // that blank separator so the data starts on the next read.
      tmp=readLine(buf,len,in,ec);
      if (tmp.indexOf("Content-Type")>=0) tmp=readLine(buf,len,in,ec);   // skip next trash line
      //
      // copy archive to 'tmpFile' (ejecting target )
      //
      ZipOutputStream outz=new ZipOutputStream(new FileOutputStream(tmpFile));
      ZipFile    inz  =null;
      try // a missing or unreadable archive is skipped; an error while copying keeps it
      {
         // A missing archive, as after New, throws here with inz still null. The exception is then
         // dropped and the new archive starts empty.
         inz = new ZipFile(dir+name);    
         Enumeration en=inz.entries();
         while (en.hasMoreElements())
         {
            ZipEntry e=(ZipEntry)en.nextElement();
            next=e.getName();
            if (!next.equals(src)) 
            {
               ZipEntry eout=new ZipEntry(next);
               eout.setMethod(e.getMethod());
               eout.setSize(e.getSize());
               eout.setCrc(e.getCrc());
               outz.putNextEntry(eout);
               rewriteStreams(inz.getInputStream(e),outz,e.getSize());
               outz.closeEntry();
            }            
         }
         inz.close();                              
      }
      catch (Exception e) 
      {
         if (inz!=null)
         {
            inz.close();
            try { outz.close(); } catch (Exception ex) { }
            new File(tmpFile).delete();
            throw new IOException(e);
         }
      } 
      //
      // save entry to archive
      //
      outz.putNextEntry(new ZipEntry(src));
      // 
      // check for (and remove) misteries end-of-line signs at eof
      // file ends with '\r\n0-boundary--' or similar.. 
      // 
      while ((tmp=readLine(buf,len,in,ec))!=null)
      {
         if (tmp.indexOf(boundary)==0 && buf[0]=='-') break; 
         // nl[0] starts at 0, so even when next still holds an entry name from the copy loop, the
         // first write here is empty.
         if (next!=null) 
         {
            outz.write(nextBuf,0,nl[0]);
            outz.flush();
         }
         next=readLine(nextBuf,nl,in,ec);
         if (next==null) break;
         if (next.indexOf(boundary)==0 && nextBuf[0]=='-') break; 
         outz.write(buf,0,len[0]);
         outz.flush();
      }            
      // Both branches strip two bytes: one newline character counted twice, or a two-character
      // newline once. These are the CR LF that precede the delimiter.
      int newlines;
      if (NEWLINE.length()==1)
         newlines=2;
      else
         newlines=1;
      // Exactly one of the buffers holds the held-back last data line, depending on which read met
      // the delimiter. A held line abc plus CR LF, 5 bytes, is written as 3. A held line of only
      // CR LF, 2 bytes, adds nothing.
      if (next!=null && nextBuf[0]!='-' && nl[0]>NEWLINE.length()*newlines)     // pass boundary
         outz.write(nextBuf,0,nl[0]-NEWLINE.length()*newlines);
      if (tmp!=null  && buf[0]!='-'   && len[0]>NEWLINE.length()*newlines)      // pass boundary    
         outz.write(buf,0,len[0]-NEWLINE.length()*newlines); 
      outz.closeEntry(); 
      //
      // switch original file to 'tmpFile'
      // 
      outz.close();
      File f=new File(dir+name);
      f.delete();
      File ff=new File(tmpFile);
      ff.renameTo(f);
      // 
      // finally show result to user
      // 
      showFile(cname,path,name,cnf,request,response);     
   }
   /**
    * Stores the uploaded file's bytes in the home directory under the client's base name,
    * overwriting a file of that name. It parses the body the same way uploadEntry does, then lists
    * the archives again.
    */
   private void uploadFile(String cname,String path,Hashtable cnf,HttpServletRequest  request,HttpServletResponse response) throws IOException
   {
      ServletInputStream in =request.getInputStream();
      String            ec  =request.getCharacterEncoding();
      String  boundary      =request.getContentType();
        
      String  next=null,tmp=null;
      String  dir=(String)cnf.get(DIR);
      byte[] buf    =new byte[BUFFER_SIZE];
      byte[] nextBuf=new byte[BUFFER_SIZE];
      int[] len     =new int[1];
      int[] nl      =new int[1];

      //  
      // determine boundary
      //
      int i;
      if ((i=boundary.indexOf("boundary="))!=-1)
      {
         boundary=boundary.substring(i+9);
         boundary="--"+boundary;
      }
 
      // 
      // find row with file name
      //
      while ((tmp=readLine(buf,len,in,ec))!=null)
      {
         i=tmp.indexOf("filename="); 
         if (i<0) continue;
         tmp=tmp.substring(i+10);   
         i=tmp.indexOf("\"");      
         if (i>0) tmp=tmp.substring(0,i);       
         break;
      }  
      String src=tmp;                        

      if (src==null) 
      {
         showArcs(cname,cnf,path,request,response);
         return;
      }
      
      src=src.trim();
      if (src.equals("\"")) 
      {
         showArcs(cname,cnf,path,request,response);
         return;
      }
        
      src=getFileName(src);

      tmp=readLine(buf,len,in,ec);
      if (tmp.indexOf("Content-Type")>=0) tmp=readLine(buf,len,in,ec);   // skip next trash line
      // No extension check happens here, but showArcs lists only .jar and .zip names.
      File f=new File(dir,src);
      FileOutputStream out=new FileOutputStream(f);
      while ((tmp=readLine(buf,len,in,ec))!=null)
      {
         if (tmp.indexOf(boundary)==0 && buf[0]=='-') break;
         if (next!=null) 
         {
            out.write(nextBuf,0,nl[0]);
            out.flush();
         }
         next=readLine(nextBuf,nl,in,ec);
         if (next==null) break;
         if (next.indexOf(boundary)==0 && nextBuf[0]=='-') break;
         out.write(buf,0,len[0]);
         out.flush();
      }
      int newlines;
      if (NEWLINE.length()==1)
         newlines=2;
      else
         newlines=1;
      
      // Same two-byte trim of the held-back last line as in uploadEntry.
      if (next!=null && nextBuf[0]!='-' && nl[0]>NEWLINE.length()*newlines)     // pass boundary
         out.write(nextBuf,0,nl[0]-NEWLINE.length()*newlines);
      if (tmp!=null  && buf[0]!='-'     && len[0]>NEWLINE.length()*newlines)    // pass boundary    
         out.write(buf,0,len[0]-NEWLINE.length()*newlines); 
      out.close();
      showArcs(cname,cnf,path, request,response);
   }
   /**
    * Turns the posted name into an archive name: lib becomes lib.jar, blank or absent becomes
    * noname.jar, and a.zip stays. The extension test is case-sensitive, so A.ZIP becomes
    * A.ZIP.jar. A name that resolves outside the home directory is replaced by noname.jar.
    */
   private String getFileName(Hashtable cnf,HttpServletRequest  request) 
   {
      //
      // names without '.jar' or '.zip' extension get '.jar' appended
      //
      String fname=request.getParameter(FNAME);
      if (fname==null) fname=DEFAULT_FILE;
      fname=fname.trim();
      if (fname.length()==0) fname=DEFAULT_FILE;
      if (!fname.endsWith(JAR) && !fname.endsWith(ZIP)) fname+=JAR;
      if (!inDir((String)cnf.get(DIR),fname)) fname=DEFAULT_FILE+JAR;
      return fname;   
   }
   /**
    * Canonical paths resolve .. and links before the prefix test. With dir /data/, ../x.jar
    * resolves to /x.jar and fails. The appended separator keeps /data2/x from matching base /data.
    * dir+name relies on readConfig having given dir a trailing separator. Any exception counts as
    * outside.
    */
   private boolean inDir(String dir,String name)
   {
      try
      {
         String base=new File(dir).getCanonicalPath();
         String f=new File(dir+name).getCanonicalPath();
         if (!base.endsWith(File.separator)) base+=File.separator;
         return f.startsWith(base);
      }
      catch (Exception ex)
      {
         return false;
      }
   }
   /**
    * Streams the entries of archive fname whose checkboxes were ticked. getZipEntryInfo names
    * those checkboxes with an underscore plus the entry name.
    */
   private void downloadEntry(String cname,String path,String fname,Hashtable cnf,HttpServletRequest  request,HttpServletResponse response) throws IOException
   {
      //
      // download multiple entries from 'fname'
      // format of result is 'multipart' except MSIE 
      // 
      String agent=request.getHeader("User-Agent");
      String dir      =(String)cnf.get(DIR);
      Enumeration parameters=request.getParameterNames();
      ServletOutputStream out=null;
      boolean take=true;
      boolean msie=false;
      boolean multipart=false; 

      // 
      // determine client agent
      //
      if (agent==null) 
         msie=false;
      else if (agent.indexOf("MSIE")>0)
         msie=true;
 
      while (parameters.hasMoreElements() && take)
      {
         String name=(String)parameters.nextElement();
         // Fields such as what lack the underscore. Names ending in a slash or the separator are
         // directory entries and are skipped.
         if (name.charAt(0)!='_' || name.endsWith(separator) || name.endsWith("/")) continue; 
         name=name.substring(1);                   // strip off '_'
         String rfname=name;
         int i;
         // The part's filename is the last path segment, so a/b/c.txt is sent as c.txt.
         if ((i=rfname.lastIndexOf("/"))>0)
            if (i!=rfname.length()-1)
               rfname=rfname.substring(i+1);
         if (out==null)
            out=response.getOutputStream();    
         // Other agents get one multipart/x-mixed-replace response. It opens with a delimiter,
         // each entry is followed by another, and the closing --BOUNDARY-- line is added after the
         // loop.
         if (!multipart && !msie)
         {
            response.setContentType("multipart/x-mixed-replace;boundary="+BOUNDARY);
            out.println();
            out.println("--"+BOUNDARY);
            multipart=true;
         }
         if (msie)
            setHeader(rfname,response,request);
         else
            setPartHeader(rfname,request,out);
         dumpEntry(dir+fname,name,out);        
         if (!msie)
         {
            out.println();
            out.println("--"+BOUNDARY);
         }
         else
            take=false;
      }  
      if (multipart && !msie) 
         out.println("--"+BOUNDARY+"--");
      if (out!=null)
      {
         out.flush();        
         out.close();        
      } 
      // With no entry selected, nothing was written and the archive page is rendered again.
      if (!multipart)
         showFile(cname,path,fname,cnf,request,response);     
   }
   /**
    * Streams the selected archives from the listing, whose checkboxes carry bare file names. A
    * parameter counts only if it ends in .jar or .zip and stays inside the home directory.
    */
   private void downloadFile(Hashtable cnf,HttpServletRequest  request,HttpServletResponse response) throws IOException
   {
      String agent=request.getHeader("User-Agent");
      String dir =(String)cnf.get(DIR);
      Enumeration parameters=request.getParameterNames();
      ServletOutputStream out=null;
      boolean take  =true;
      boolean msie  =false;
      boolean multipart=false;
      
      if (agent!=null && agent.indexOf("MSIE")>0)
         msie=true;
 
      while (parameters.hasMoreElements() && take)
      {
         String name=(String)parameters.nextElement();
         if ((name.endsWith(JAR) || name.endsWith(ZIP)) && inDir(dir,name))
         {
            if (out==null)
               out=response.getOutputStream();    
            if (!multipart && !msie)
            {
               response.setContentType("multipart/x-mixed-replace;boundary="+BOUNDARY);
               out.println();
               out.println("--"+BOUNDARY);
               multipart=true;
            }
            if (msie)
               setHeader(name,response,request);
            else
               setPartHeader(name,request,out);
            dumpFile(dir+name,out);        
            if (!msie)
            {
               out.println();
               out.println("--"+BOUNDARY);
            }
            else
               take=false;
         }
      }  
      if (multipart && !msie) 
         out.println("--"+BOUNDARY+"--");
      if (out!=null)
      {
         out.flush();        
         out.close();        
      } 
   }
   /**
    * Renders the entries of archive fname as a checkbox table, with the download, delete and
    * upload controls below it.
    */
   private void showFile(String cname,String path,String fname,Hashtable cnf,HttpServletRequest  request,HttpServletResponse response) throws IOException
   {
      PrintWriter out = response.getWriter();
      String  dir=(String)cnf.get(DIR);
      String font=(String)cnf.get(FONT);        
  
      String configQuery="";
      File    file=new File(dir+fname);
      ZipFile in  =null;
      Enumeration en=null;
      boolean take = false;

      
      //
      // construct 'configQuery' - sub string of parameters of current request
      // 
      // 'configQuery' will be included to links leading to this entry point of servlet
      // 
      if (getInitParameter(CONFIG)==null)
         configQuery=CONFIG+'='+cname+'&';

      response.setContentType("text/html");
      response.setHeader("Cache-control", "no-store"); 
      out.println("<html>");
      out.println(getHead(cnf));
      out.println(cnf.get(BODY));             
      out.println(font);
      out.println(javaScript());
      out.println(getStyle());
      String head=(String)cnf.get(HEAD);      
      if (head!=null) out.println(getBanner(head));          
      out.println(getTitle(cnf)); 
      out.println("<i>File:&nbsp;"+escape(fname)+"</i>");
      out.println("<br><br>");
      
      try
      {
         // A file that is absent or not readable leaves en null, so an archive made by New shows
         // as an empty table.
         if (file.isFile() && file.canRead())
         {
            in = new ZipFile(dir+fname);
            en=in.entries();
         }
         else
            en=null;    
      }
      catch (Exception ex)
      {
         // ZipFile throws on data it cannot parse as a zip; the page ends early with only this
         // message.
         out.println("File is corrupted");
         out.println("</font>");       
         out.println("</body>");          
         out.println("</html>");
         out.close();      
         return;         
      }      

      out.println("<form name=\"mf\" method=\"post\" action=\""+path+"?"+configQuery+FNAME+"="+escape(fname)+"\">");
      out.println("<table border=\"0\" width=\"100%\">");
      
      out.print("<tr><td nowrap>"+font+"&nbsp;</font></td><td nowrap>"+font+"<b><a href=\""+path); 
      // The close link carries the bare configuration name, which doGet accepts as the whole
      // config query.
      if (configQuery.length()!=0) out.print("?"+cname); 
      out.println("\" title=\"close file\">..</a></font></b></td><td nowrap>"+font+"&nbsp;</font></td><td nowrap>"+font+"&nbsp;</font></td></tr>");

      if (en!=null)
      {
         while (en.hasMoreElements())
         {
            // take ends true when the archive has at least one entry, and then getButtons offers
            // Download and Delete.
            take=true;
            ZipEntry e=(ZipEntry)en.nextElement();
            //
            // Tip: use
            //    if (e.isDirectory()) take=false;
            // to disable directory entries
            //
            if (take)
               out.println(getZipEntryInfo(cnf,cname,path,e,font));
         }
      }
      out.println(emptyLine(font));
      out.println("</table>");
      out.println("<table width=\"100%\">");
      out.println(getButtons(fname,path,cname,take,false,font));
      out.println("</table>");
      
      out.println("<br><br>"+CPR+VERSION);     
      out.println("</font>");
      out.println("</body>");                     
      out.println("</html>");
      if (in!=null) in.close();      
      out.flush();
      out.close();
   }
   /**
    * Deletes every posted archive name that ends in .jar or .zip and lies in the home directory. A
    * failed delete is not reported.
    */
   private void deleteArcs(Hashtable cnf,HttpServletRequest  request)
   {
      Enumeration parameters=request.getParameterNames();
      String dir=(String)cnf.get(DIR);
 
      while (parameters.hasMoreElements())
      {
         String name=(String)parameters.nextElement();
         if ((name.endsWith(JAR) || name.endsWith(ZIP)) && inDir(dir,name))
         {
            File f=new File(dir,name);
            f.delete();
         }
      }   
   }
   /**
    * Rewrites archive fname without the entries whose underscore-prefixed checkbox names were
    * posted.
    */
   private void deleteEntries(Hashtable cnf,String fname,HttpServletRequest  request) throws IOException
   {
      Enumeration parameters=request.getParameterNames();
      String dir        =(String)cnf.get(DIR);
      String tmpFile  =dir+getId();

      boolean hasEntries     =false;
      Hashtable deleteList   =new Hashtable();
      
      while (parameters.hasMoreElements())
      {
         String name=(String)parameters.nextElement();
         if (name.charAt(0)=='_') 
         {
            String s=name.substring(1);
            // The table serves as a set; only the keys are looked up, and the stored value plays
            // no part.
            deleteList.put(s,dir);
         }
      }
      if (deleteList.size()>0)
      {
         //
         // copy archive from 'fname' to 'tmp' and eject specified
         // 
         File f=new File(tmpFile);
         // Clears any leftover file with the same temporary name before writing.
         f.delete();
         ZipOutputStream out=new ZipOutputStream(new FileOutputStream(tmpFile));
         ZipFile in =new ZipFile(dir+fname);
         Enumeration en=in.entries();
         while (en.hasMoreElements())
         {
            ZipEntry e    =(ZipEntry)en.nextElement();
            Object   test =deleteList.get(e.getName());
            if (test==null) // keep this entry
            {              
               ZipEntry eout=new ZipEntry(e.getName());
               eout.setMethod(e.getMethod());
               eout.setSize(e.getSize());
               eout.setCrc(e.getCrc());
               out.putNextEntry(eout);
               // Entries whose size is 0 get no data copied, only the entry header.
               if (e.getSize()>0)
                  rewriteStreams(in.getInputStream(e),out,e.getSize());
               out.closeEntry();         
               hasEntries=true;     
            }
         }
         try // errors on close are ignored
         {
            out.close();
         }
         catch (Exception ex) { }
         in.close();
         // Removing every entry deletes the archive itself, so the page that follows shows it as
         // empty.
         if (hasEntries)       // archive has entries
         {
            File f1=new File(dir+fname);
            f1.delete();       
            f=new File(tmpFile);
            f.renameTo(f1);
         }
         else  // archive now is empty
         {
            f=new File(tmpFile);
            f.delete();
            f=new File(dir+fname);
            f.delete();
         }
      } 
   }      
   /**
    * Lists the readable regular files in the home directory whose names end in .jar or .zip in any
    * letter case, then adds the action buttons.
    */
   private void showArcs(String cname,Hashtable cnf,String path,HttpServletRequest  request,HttpServletResponse response) throws IOException
   {
      String jar =JAR.toUpperCase();
      String zip =ZIP.toUpperCase();
      boolean take    =false;
      String font=(String)cnf.get(FONT);

      PrintWriter out = response.getWriter();
      response.setContentType("text/html");
      response.setHeader("Cache-control", "no-store"); 
      out.println("<html>");
      out.println(getHead(cnf));
      out.println(cnf.get(BODY));             
      out.println(font);
      out.println(javaScript());
      out.println(getStyle());
      String head=(String)cnf.get(HEAD);
      if (head!=null) out.println(getBanner(head));
      out.println(getTitle(cnf));
      String      dir=(String)cnf.get(DIR);
      File        fdir=new File(dir);
      if (!fdir.canRead() || !fdir.isDirectory()) 
         out.println("<br><br>Can not read home directory");
      else
      {
         // A null list from File.list makes the loop throw, and the catch below absorbs it,
         // leaving the table empty.
         String[] list       =fdir.list();
         File     file       =null;
         String   nfile      =null;
         out.print("<form name=\"mf\" method=\"post\" action=\""+path);
         if (getInitParameter(CONFIG)==null) out.print("?"+cname);
         out.println("\">");
         out.println("<table border=\"0\" width=\"100%\">");             
         try
         {
            for (int i=0; i<list.length; i++)
            {
               file=new File(dir,list[i]);
               nfile=file.getName();
               if (file.isFile() && file.canRead())
               {
                  String u=nfile.toUpperCase();
                  if (u.endsWith(jar) || u.endsWith(zip))
                  {
                     take=true;
                     out.println(getFileInfo(cnf,cname,path,nfile,file,font));           
                  }
               }
            }
         }
         catch (Exception ex) {}
         out.println(emptyLine(font));
         out.println("</table>");
         out.println("<table width=100%>");
         out.println(getButtons(null,path,cname,take,true,font));
         out.println("</table>");    
         out.println("<br><br>"+CPR+VERSION);
      }

      out.println("</font>");         
      out.println("</body>");             
      out.println("</html>");
      out.flush();      
      out.close();
   }
   /**
    * Builds the button row. The first three cells close form mf, which carries the hidden what
    * field. The upload form upf follows; its action URL carries the config, what=Upload and, on an
    * archive page, fname, because doGet cannot read fields from a multipart body. Without fname
    * the upload goes to uploadFile; with it, to uploadEntry.
    */
   private String getButtons(String fname,String path,String cname,boolean take,boolean allowNew,String font)
   {
      StringBuffer sb=new StringBuffer();
      String fn     =fname!=null?"&"+FNAME+'='+escape(fname):"";
      String configQuery  ="";
      
      if (getInitParameter(CONFIG)==null)
         // get configuration which is specified by query string
         configQuery=CONFIG+"="+cname+"&";
      sb.append("<td nowrap align=left>"+font);
      if (take)
         sb.append("<input type=button name=\""+DOWNLOAD+"\" value=\""+DOWNLOAD+"\" title=\"Download file\" onClick=\"fun('"+DOWNLOAD+"');\">");
      else
         sb.append("&nbsp;");
      sb.append("</font></td>");
 
      sb.append("<td nowrap align=right>"+font);
      // Only the listing offers New, whose text field posts as fname for getFileName.
      if (allowNew)
         sb.append("&nbsp;&nbsp;&nbsp;<input type=TEXT name=\""+FNAME+"\">&nbsp;<input type=\"button\" name=\""+NEW+"\" value=\""+NEW+"\" title=\"Create new\" onClick=\"fun3('"+NEW+"');\">");
      else
         sb.append("&nbsp;");      
      sb.append("</font></td>");

      sb.append("<td nowrap align=center>"+font);
      if (take)
         sb.append("<input type=\"button\" name=\""+DELETE+"\" value=\""+DELETE+"\" title=\"Delete selected\" onClick=\"fun('"+DELETE+"');\">");
      else
         sb.append("&nbsp;");
      sb.append("</font></td>");

      sb.append("<input type=hidden name=\""+ACTION+"\">");
      sb.append("</form>\n");            
      sb.append("<form name=\"upf\" method=\"post\" enctype=\"multipart/form-data\" action=\""+path+"?"+configQuery+ACTION+"="+UPLOAD+fn+"\">");         
      sb.append("<td nowrap align=\"right\" valign=\"top\">"+font);
      sb.append("<input type=\"file\" size=\"20\" name=\""+FNAME+"\">&nbsp;");
      sb.append("<input type=\"button\" name=\""+UPLOAD+"\"  title=\"Upload file\" value=\""+UPLOAD+"\" onClick=\"fun1();\">");         
      sb.append("</font></td>");
      sb.append("</form>"); 
      return sb.toString();                              
   }
   private String getHead(Hashtable cnf)
   {
      StringBuffer sb=new StringBuffer();
      String style=(String)cnf.get(STYLE);

      sb.append("<head>\n");
      // Both meta tags together with the no-store header keep the browser from showing a stale
      // listing after an edit.
      sb.append("<META HTTP-EQUIV=\"Expires\" CONTENT=\"0\">\n");
      sb.append("<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">\n");
      sb.append("<title>"+cnf.get(TITLE)+"</title>\n");
      // The optional style key names a stylesheet URL.
      if (style!=null)
      {
         sb.append("<link rel=\"stylesheet\" href=\"");
         sb.append(style);
         sb.append("\" type=\"text/css\">\n");
      }
      sb.append("</head>\n");
      return sb.toString();         
   }
   /**
    * Four blank cells, matching the four columns of the entry and file rows.
    */
   private String emptyLine(String font)
   {
      return "<tr><td nowrap>"+font+"&nbsp;</font></td><td nowrap>"+font+"&nbsp;</font></td><td nowrap>"+font+"&nbsp;</font></td><td nowrap>"+font+"&nbsp;</font></td></tr>";
   }
   private String getTitle(Hashtable cnf)
   {
      return "<p><h1><center>"+cnf.get(TITLE)+"</center></h1><br>"; 
   }
   /**
    * count tracks ticked checkboxes through fun2 on each click. fun refuses to act at zero and
    * asks for confirmation on Delete. fun1 requires a chosen file before uploading. fun3 submits
    * New without needing a selection.
    */
   private String javaScript()
   {
      StringBuffer sb=new StringBuffer();
      sb.append("<script language=\"JavaScript\">\n");
      sb.append("var count=0;\n");
      sb.append("function fun(what)\n");
      sb.append("{\n");
      sb.append("var dothis=true;");
      sb.append("if (count<=0) { alert('No selected objects!'); return;}\n");
      sb.append("if (what=='Delete')\n");
      sb.append("   dothis=confirm(\"Are you sure ?\");\n");
      sb.append("if (dothis) {\n");
      sb.append("document.mf.what.value=what;\n");      
      sb.append("document.mf.submit(); }");
      sb.append("}\n");
      sb.append("function fun1()\n");
      sb.append("{\n");
      sb.append("var fv=document.upf.fname.value;\n");
      sb.append("if (fv==null) { alert('Please, do browse and select a file'); return; }\n");
      sb.append("if (fv=='') { alert('Please, do browse and select a file'); return; }\n");
      sb.append("document.upf.submit();\n");      
      sb.append("}\n");
      sb.append("function fun2(v)\n");
      sb.append("{\n");
      sb.append("if (v) count++;\n");
      sb.append("else   count--;\n");
      sb.append("}\n");
      sb.append("function fun3(what)\n");
      sb.append("{\n");
      sb.append("document.mf.what.value=what;\n");      
      sb.append("document.mf.submit();\n");
      sb.append("}\n");      
      sb.append("</script>\n");
      return sb.toString();
   }
   /**
    * Entry time and size come back as -1 when the archive does not record them, and are shown as
    * unknown.
    */
   private String getZipEntryInfo(Hashtable cnf,String cname,String path,ZipEntry e,String font)
   {
      StringBuffer sb=new StringBuffer();
      String fname=e.getName();
      long   fsize=e.getSize();
      long   time =e.getTime();
      String dt,size;
      if (time < 0) 
         dt="unknown";
      else
         dt=getDate(cnf,time);
      if (fsize < 0)
         size="unknown";
      else 
         size=""+fsize;

      sb.append("<tr>");
      sb.append("<td nowrap width=\"5\">"+font);
      // The underscore prefix is what deleteEntries and downloadEntry look for. The browser undoes
      // the HTML escaping, so the posted name equals the entry name.
      sb.append("<input type=checkbox name=\"_"+escape(fname)+"\" title=\"select\" onClick=\"fun2(this.checked);\">");
      sb.append("</font></td>");
  
      sb.append("<td nowrap>"+font);
      sb.append(escape(fname));
      sb.append("</font></td>");

      sb.append("<td nowrap>"+font);
      sb.append(dt);
      sb.append("</font></td>");

      sb.append("<td nowrap width=\"10\" align=\"right\">"+font);
      sb.append(size);
      sb.append("</font></td>");

      sb.append("</tr>");
      return sb.toString();
   }
   private String getFileInfo(Hashtable cnf,String cname,String path,String fname,File file,String font)
   {
      StringBuffer sb=new StringBuffer();
      String configQuery="";

      if (getInitParameter(CONFIG)==null)
         configQuery=CONFIG+'='+cname+'&';
      sb.append("<tr>");

      sb.append("<td nowrap width=\"5\">"+font);
      // The bare file name is what deleteArcs and downloadFile match on.
      sb.append("<input type=\"checkbox\" name=\""+escape(fname)+"\" title=\"select\" onClick=\"fun2(this.checked);\">");
      sb.append("</font></td>");

      sb.append("<td nowrap>"+font);
      // URLEncoder turns spaces into + and other bytes into %XX, which decode turns back when
      // doGet reads fname.
      sb.append("<a href=\""+path+"?"+configQuery+FNAME+"="+URLEncoder.encode(fname)+"\" title=\"Open archive\">"+escape(fname)+"</a>");
      sb.append("</font></td>");

      sb.append("<td nowrap>"+font);
      sb.append("&nbsp;"+getDate(cnf,file));
      sb.append("</font></td>");

      sb.append("<td nowrap width=\"10\" align=\"right\">"+font);
      sb.append(""+file.length());
      sb.append("</font></td>");

      sb.append("</tr>");
      return sb.toString();
   }
   /**
    * Without a configured format, Date.toString is used with its first four characters, the
    * weekday and a space, cut off. A format that fails also falls back to it.
    */
   private String getDate(Hashtable cnf,long time)
   {
      Date d=new Date(time);
      SimpleDateFormat df=(SimpleDateFormat)cnf.get(DATE);
      if (df==null)
         return d.toString().substring(4);
      else
      {
         try
         {
            return df.format(d);     
         }
         catch (Exception ex)
         {
            return d.toString().substring(4);
         }
      } 
   }
   /**
    * Same rule as the other getDate, applied to the file's modification time.
    */
   private String getDate(Hashtable cnf,File file)
   {
      Date d=new Date(file.lastModified());
      SimpleDateFormat df=(SimpleDateFormat)cnf.get(DATE);
      if (df==null)
         return d.toString().substring(4);
      else
      {
         try
         {
            return df.format(d);            
         }
         catch (Exception ex)
         {
            return d.toString().substring(4); 
         }        
      } 
   }      
   /**
    * A cached table is reused only while its stored lastModified string equals the file's current
    * one. Any exception, such as a missing stored value, falls through to a reload. If the file is
    * deleted, lastModified becomes 0, the strings differ, and the reload yields no dir and returns
    * null. Configurations without a usable dir are never cached, so they are re-read on every
    * request.
    */
   private Hashtable getUserConfig(String conf)
   {
      if (conf==null) return null;
      Hashtable h=(Hashtable)configs.get(conf);
      if (h!=null)
      {
         // check for "edited" state, if private 'config' is changed 
         //     than re-read config file (and put Hashtable to 'configs')
         try
         {
            String tmp=(String)h.get(EDITED);
            File f=lookupFile(conf);            
            if (tmp.equals(""+f.lastModified())) return h; 
         }
         catch (Exception ex) { }
      }
      h=new Hashtable();
      readConfig(conf,h);
      if (h.get(DIR)==null) // missing home
      {
         return null;
      }
      else
         configs.put(conf,h);
      return h;
   }
   private String getBanner(String file)
   {
      StringBuffer sb=new StringBuffer("");
      try
      {
         // A relative header path resolves against the process working directory, not through
         // lookupFile. A file that cannot be read yields an empty banner.
         BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
         String s;

         while ((s=in.readLine())!=null)
         {
            sb.append(s+NEWLINE);
         }
         in.close();
         sb.append("<br>\n");
      }
      catch (Exception ex) {}
      return sb.toString(); 
   }
   /**
    * Parses key=value lines into cnf and then derives the font, body, date and dir values the
    * pages use.
    */
   private void readConfig(String conf,Hashtable cnf)
   {
      int i;
      try
      {
         BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(conf))));
         String s;
         String key, value;
         while ((s=in.readLine())!=null)
         {
            s=s.trim();
            // Trimmed lines of three characters or fewer are skipped, so a=b is ignored. The
            // equals sign must be neither first nor last, and lines starting with # or // are
            // comments. dir = /data gives key dir and value /data. A later duplicate key
            // overwrites an earlier one.
            if (s.length()>3)
            {
               if ((i=s.indexOf("="))>0 && i<s.length()-1 && 
                   (s.charAt(0)!='#') && (!s.startsWith("//")))
               {
                  key  =s.substring(0,i).trim();
                  value=s.substring(i+1).trim();
                  cnf.put(key,value);
               }
            }
         }
         in.close();
         File f=lookupFile(conf);
         // Stored only when the whole file was read. Otherwise getUserConfig sees no value and
         // reloads next time.
         cnf.put(EDITED,""+f.lastModified());
      }
      catch (Exception ex) { }     
      if (cnf.get(BGCOLOR)==null) cnf.put(BGCOLOR,DEFBGCOLOR);
      if (cnf.get(FGCOLOR)==null) cnf.put(FGCOLOR,DEFFGCOLOR);
      if (cnf.get(VISICOLOR)==null) cnf.put(VISICOLOR,DEFVISICOLOR);
      // fgcolor #FFFFFF with size 2 gives <font color="#FFFFFF" size="2">. Pages close it with
      // </font>.
      String font="<font color=\""+cnf.get(FGCOLOR)+"\"";
      String size=(String)cnf.get(SIZE);
      if (size!=null) font+=" size=\""+size+"\"";
      String face=(String)cnf.get(FACE);
      if (face!=null) font+=" face=\""+face+"\"";
      font=font+">";
      cnf.put(FONT,font);
      String body="<body text=\""+cnf.get(FGCOLOR)+"\""+" bgcolor=\""+cnf.get(BGCOLOR)+"\""+
                     " link=\""+cnf.get(FGCOLOR)+"\""+" vlink=\""+cnf.get(VISICOLOR)+"\""+
                     " alink=\""+cnf.get(VISICOLOR)+"\">";
      cnf.put(BODY,body);
      if (cnf.get(JAR)==null) cnf.put(JAR,DEFDEFEXT);
      
      String date=(String)cnf.get(DATE);
      if (date!=null)
      {
         try
         {
            // An invalid pattern makes the constructor throw, and the key is dropped, so getDate
            // falls back to the default form.
            SimpleDateFormat df=new SimpleDateFormat(date);
            cnf.remove(DATE);
            cnf.put(DATE,df);        
         }
         catch (Exception ex)
         {
            cnf.remove(DATE);
         }        
      }
      
      if (cnf.get(TITLE)==null) cnf.put(TITLE,DEFTITLE);
      
      String dir=(String)cnf.get(DIR);
      if (dir!=null)
      {
         // Every caller builds paths as dir+name, so the trailing separator is required.
         if (!dir.endsWith(separator)) 
         { 
            dir+=separator; 
            cnf.remove(DIR); 
            cnf.put(DIR,dir); 
         }
         try
         {
            // A directory that cannot be listed removes dir, which makes getUserConfig return
            // null.
            String[] list=new File(dir).list();
            if (list==null) 
               cnf.remove(DIR);
         }
         catch (Exception nex) { cnf.remove(DIR); }
      }
   }
   /**
    * Returns the decoded text after name up to the next ampersand, or an empty string when qs is
    * null or lacks name. With qs config=a.cfg&fname=b%20c.jar and name fname=, the result is b
    * c.jar.
    */
   private String getFromQuery(String qs,String name)
   {
      int i;
         
      if (qs==null) return ""; 
      if ((i=qs.indexOf(name))<0) 
         return "";
      else
         qs=qs.substring(i+name.length());
      
      i=qs.indexOf("&");
      if (i<0) return decode(qs);
      else return decode(qs.substring(0,i));   
   }
   /**
    * Replaces the four characters that can break markup or a double-quoted attribute. A single
    * quote passes unchanged.
    */
   private String escape(String s)
   {
      StringBuffer sb=new StringBuffer();
      for (int i=0;i<s.length();i++)
      {
         char c=s.charAt(i);
         if (c=='&') sb.append("&amp;");
         else if (c=='<') sb.append("&lt;");
         else if (c=='>') sb.append("&gt;");
         else if (c=='"') sb.append("&quot;");
         else sb.append(c);
      }
      return sb.toString();
   }
   private String getStyle()
   {
      return "\n<style type=\"text/css\">\n a { text-decoration:none }\n</style>";      
   }
   /**
    * Copies one entry's uncompressed bytes to out. The finally closes the archive even if copying
    * fails.
    */
   private void dumpEntry(String file,String entry,OutputStream out) throws IOException
   {
      ZipFile zf = new ZipFile(file);
      try
      {
         InputStream in=zf.getInputStream(zf.getEntry(entry));
         byte[] b=new byte[BUFFER_SIZE];
         int r;
               
         while ((r=in.read(b))!=-1) out.write(b,0,r);
         in.close();       
      }
      finally
      {
         zf.close();
      }
   }
   /**
    * Errors are swallowed, so a file that vanished yields an empty part.
    */
   private void dumpFile(String file,OutputStream out)
   {
      byte[]  b   =new byte[BUFFER_SIZE];

      try
      {
         FileInputStream fi=new FileInputStream(file);
         int r;
         while ((r=fi.read(b))!=-1) out.write(b,0,r);
         fi.close();
      }
      catch (FileNotFoundException ex) { }
      catch (IOException ex)  { }
   }
   private String getId()
   {
      // Appended to the home directory to form the temporary file name used while rewriting an
      // archive.
      return ""+System.currentTimeMillis();
   }
   /**
    * Reads until size bytes, the entry's uncompressed size, have been counted.
    */
   private void rewriteStreams(InputStream in,ZipOutputStream out,long size) throws IOException
   {
      byte[] buf=new byte[BUFFER_SIZE];
      int r;
      while(size>0)
      {
         r=in.read(buf);
         out.write(buf,0,r);
         size-=r;
      }      
   }
   /**
    * Content type depends on whether the agent contains MSIE. The file name is sent unquoted in
    * Content-Disposition.
    */
   private void setHeader(String fname,HttpServletResponse response,HttpServletRequest request)
   {
      String agent=request.getHeader("user-agent");
      if (agent.indexOf("MSIE")>=0)      // IE needs new content-type
      {
         response.setContentType("application/x-muj-typ");
         response.setHeader("Content-Disposition", "inline;filename="+fname);
      }
      else
      {
         response.setContentType("application/octet-stream");
         response.setHeader("Content-Disposition", "inline;filename="+fname);
      }
   }
   /**
    * These headers go into the body, ahead of a part's bytes inside the multipart download.
    */
   private void setPartHeader(String fname,HttpServletRequest request,ServletOutputStream out) throws IOException
   {
      out.println("Content-type: application/octet-stream");
      out.println("Content-Disposition: inline;filename="+fname);
      out.println();
   }
   /**
    * Each + becomes a space, and %XX becomes the char with that code. Each hex digit shifts the
    * value by 16 and adds, so %2F gives 2*16+15 = 47, which is a slash.
    */
   private String decode(String s)
   {
      StringBuffer buf = new StringBuffer(0);
 
      for (int i=0; i< s.length(); i++)
      {
         char c=s.charAt(i);
         if (c=='+') buf.append(' ');
         else if (c=='%')
         {
            char num=0;
            for (int j=0; j<2; j++)
            {
               num*=0x10;
               c=s.charAt(++i);
               if (c>='0' && c<='9')
                  num += c-'0';
               else if (c>='A' && c<='F')  // upper case
               {
                  switch (c) 
                  {
                     case 'A': num+=0xA; break;
                     case 'B': num+=0xB; break;
                     case 'C': num+=0xC; break;
                     case 'D': num+=0xD; break;
                     case 'E': num+=0xE; break;
                     case 'F': num+=0xF; break;
                  }
               }
               else if (c>='a' && c<='f') // lower case
               {
                  switch (c) 
                  {
                     case 'a': num+=0xA; break;
                     case 'b': num+=0xB; break;
                     case 'c': num+=0xC; break;
                     case 'd': num+=0xD; break;
                     case 'e': num+=0xE; break;
                     case 'f': num+=0xF; break;
                  }
               }
               else
                  break;
            }
            buf.append(num);
         } 
         else buf.append(c);  
      }
      return buf.toString();
   }
   /**
    * ServletInputStream.readLine reads through a newline or until buf is full, and keeps the
    * newline bytes. len[0] receives the byte count. The method returns null at end of stream, on
    * an I/O error, or when the encoding is not supported.
    */
   private String readLine(byte[] buf,int[] len,ServletInputStream in,String ec)
   {
      try
      {
         len[0]=in.readLine(buf,0,buf.length);
         if (len[0]==-1) return null;
      }
      catch (IOException ex)
      {
         return null;
      }
      try
      {
         if (ec==null) return new String(buf,0,len[0]);
         else          return new String(buf,0,len[0],ec);
         
      }
      catch (Exception ex) { return null; }
   }
   /**
    * Checks the last backslash first, then the last slash. C:\tmp\a.jar gives a.jar and d/b.zip
    * gives b.zip. A name ending in its separator comes back unchanged.
    */
   private String getFileName(String source)
   {
      int i;
      
      if ((i=source.lastIndexOf("\\"))<0  || i>=source.length()-1)
         if ((i=source.lastIndexOf("/"))<0  || i>=source.length()-1)// cut off the slashes
            return source;
      return source.substring(i+1);
   }
   /**
    * Relative configuration paths resolve against the web application root.
    */
   private File lookupFile(String path)
   {
      File f=new File(path);
      if (f.isAbsolute())
         return f;
      else
      {
         String real = context.getRealPath("/");
         return new File(real,path);
      }
   }

}
