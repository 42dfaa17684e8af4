/*
 * Gives the program one set of static file calls over two back ends, SiemensFileIo and JsrFileIo,
 * chosen by detectPlatform, which must run first. createFile, readInto, writeBytes, writeByte,
 * available and closeFile map to each back end's plain calls. createDir, readBytes, writeBuffer,
 * seek, readByte and closeStream map to its alt-named calls. The int file arguments are never
 * passed on. With platform 0 no back end is called: reads return 0, exists returns false, lists
 * return null and queryFileSize returns -1.
 */
package tallavex;

import java.io.IOException;

public class FileAccess
  {
  static int platform;
  static String rootPath;
  
  /**
   * Prefers the FileConnection API (platform 2) and tries the com.siemens.mp.io.File class
   * (platform 1, root "a:") only when it is absent. Class.forName only tests whether a class is
   * present.
   */
  static void detectPlatform()
    {
    platform=0; rootPath="0:";
    
    try
      {
      Class.forName("javax.microedition.io.file.FileConnection"); platform=2;
      }
    catch(ClassNotFoundException ex){}
    
    if(platform==0) 
      {
      try
        {
        Class.forName("com.siemens.mp.io.File"); platform=1; rootPath="a:";
        }
      catch(ClassNotFoundException ex){}
      }
    }

  static int available(int file) throws IOException
    {
    return ((platform==1)?SiemensFileIo.getLength()
          :(platform==2?JsrFileIo.getFileSize():0));
    }
  
  static int readBytes(int file,byte[] buf,int off,int len) throws IOException
    {
    return ((platform==1)?SiemensFileIo.readAlt(buf,off,len)
          :(platform==2?JsrFileIo.readAltFile(buf,off,len):0));
    }
  
  static void seek(int file,int pos) throws IOException
    {
    if(platform==1)   SiemensFileIo.seekAlt(pos);
    if(platform==2)   JsrFileIo.skipAlt(pos);
    }
  
  static void rename(String from,String to) throws IOException
    {
    if(platform==1) SiemensFileIo.renameFile(from,to);
    if(platform==2)   JsrFileIo.renameFile(from,to);
    }
  
  /**
   * Answers with the back end's isDirectory result.
   */
  static boolean exists(String url) throws IOException
    {
    return ((platform==1)?SiemensFileIo.isDirectory(url)
          :(platform==2?JsrFileIo.isDirectory(url):false));
    }

  /**
   * Only platform 2 can list roots; platform 1 returns null, as platform 0 does.
   */
  static String[] listRoots() throws IOException
    {
    return ((platform==1)?null
          :(platform==2?JsrFileIo.listRoots():null));
    }

  static int readInto(int file,byte[] buf,int off,int len) throws IOException
    {
    return ((platform==1)?SiemensFileIo.read(buf,off,len)
          :(platform==2?JsrFileIo.readFile(buf,off,len):0));
    }

  /**
   * Opens url through the back end's plain open call and returns the constant 5.
   */
  static int createFile(String url) throws IOException
    {
    if(platform==1) SiemensFileIo.open2(url);
    if(platform==2) JsrFileIo.openFile(url);
    return 5;
    }
  
  static void closeStream(int file) throws IOException
    {
    if(platform==1) SiemensFileIo.closeAlt();
    if(platform==2) JsrFileIo.closeAltFile();
    }
  
  /**
   * Returns the back end's exists or checkExists int, or -1 when no back end was found.
   */
  static int queryFileSize(String url) throws IOException
    {
    return ((platform==1)?SiemensFileIo.exists(url)
          :(platform==2?JsrFileIo.checkExists(url):-1));
    }
  
  static void closeFile(int file) throws IOException
    {
    if(platform==1) SiemensFileIo.close();
    if(platform==2) JsrFileIo.closeFile();
    }
  
  static void writeBuffer(int file,byte[] buf,int off,int len) throws IOException
    {
    if(platform==1)   SiemensFileIo.writeAlt(buf,off,len);
    if(platform==2)   JsrFileIo.writeAltFile(buf,off,len);
    }

  /**
   * Returns the alt file's length from getAltLength or getAltFileSize, and 0 on platform 0.
   */
  static int readByte(int file) throws IOException
    {
    return ((platform==1)?SiemensFileIo.getAltLength()
          :(platform==2?JsrFileIo.getAltFileSize():0));
    }
  
  /**
   * Despite its name, opens url as the second (alt) file, the one writeBuffer, readBytes and
   * closeStream use. Folders are made by deleteDir.
   */
  static int createDir(String url) throws IOException
    {
    if(platform==1) SiemensFileIo.openAlt(url);
    if(platform==2) JsrFileIo.openAltFile(url);
    return 5;
    }
  
  /**
   * Passes pos to the plain seek (platform 1) or to skipFile (platform 2); nothing is written.
   */
  static void writeByte(int file,int pos) throws IOException
    {
    if(platform==1) SiemensFileIo.seek(pos);
    if(platform==2) JsrFileIo.skipFile(pos);
    }

  static void writeBytes(int file,byte[] buf,int off,int len) throws IOException
    {
    if(platform==1)   SiemensFileIo.write(buf,off,len);
    if(platform==2)   JsrFileIo.writeToFile(buf,off,len);
    }

  static String[] listFiles(String url) throws IOException
    {
    return ((platform==1)?SiemensFileIo.listDirectory(url)
          :(platform==2?JsrFileIo.listEntries(url):null));
    }
  
  static void deleteFile(String url) throws IOException
    {
    if(platform==1) SiemensFileIo.deleteFile(url);
    if(platform==2) JsrFileIo.deleteFile(url);
    }
  
  /**
   * Despite its name, makes the folder url (FileBrowser's new folder, the Fonts folders).
   */
  static void deleteDir(String url) throws IOException
    {
    if(platform==1) SiemensFileIo.makeDirectory(url);
    if(platform==2) JsrFileIo.makeDirectory(url);
    }
  }
