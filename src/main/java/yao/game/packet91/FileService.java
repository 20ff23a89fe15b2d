/*
 * Provides file helpers tied to a Context. They append and read back a name in a private file,
 * write one to external storage and extract a zip into a directory. Entries whose canonical path
 * leaves the target are rejected. They also copy an asset tree into the internal files directory,
 * find an installed package's APK path and scan this app's APK for RSA/DSA entries. The methods
 * share only the Context and can be called in any order; Unzip and isInsideTarget are static and
 * need none.
 */
package yao.game.packet91;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileService
{
    private Context context;
    
    public FileService(Context context)
    {
        this.context = context;
    }
    
    
    
    /**
     * Appends without a separator using the default charset, so saving "a" then "b" makes getName
     * return "ab".
     */
    public void saveName(String name) throws Exception {
        // MODE_PRIVATE：私有模式，方式创建的文件原文件会被覆盖；
        // MODE_APPEND：追加模式，假如原文件存在，通过该方式可使新写入的内容追加到原文件中；
        FileOutputStream outStream = context.openFileOutput("deomfilerw.txt", Context.MODE_APPEND);
        outStream.write(name.getBytes());//“写入的内容_”
        outStream.close();
    }
    
    
    
    /**
     * Replaces demosdcard.txt on each call, since the stream opens without append.
     */
    public void saveNameToSDCard(String name) throws Exception {
    	File sdCardDir = Environment.getExternalStorageDirectory();
    	File sdCardFile = new File(sdCardDir,"demosdcard.txt");
    	FileOutputStream outStream = new FileOutputStream(sdCardFile);
        outStream.write(name.getBytes());//“写入的内容_”
        outStream.close();
    }

    /**
    * 创建文件夹
    */
    public void mkdir(String path)
    {
        File dir = new File(path +"/");
        dir.mkdirs();
    }

    /**
    * 判断是文件还是文件夹
    */
    public  boolean  isDir(String name)
    {
        char []dot={'.'};
        char [] chars=name.toCharArray();
        for(int i=name.length()-1;i>=0;--i)
        {
            if(chars[i]==dot[0])
            {
                return false;
            }
        }
        return true;
    }


    /**
     * 解压缩功能, 将zipFile文件解压到targetDir目录下.
     */
     public static  void Unzip( String zipFile, String targetDir){
            int BUFFER = 4096; //这里缓冲区我们使用4KB，
            String strEntry; //保存每个zip的条目名称

            try {
            BufferedOutputStream dest = null; //缓冲输出流
            FileInputStream fis = new FileInputStream(zipFile);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
                ZipEntry entry; //每个zip条目的实例

            while (( entry  = zis.getNextEntry()) != null) {
                try 
                {
                    Log.i("Unzip: ","="+ entry);
                    int count;
                    byte  data[] = new byte[BUFFER];
                    strEntry = entry.getName();
                    
                    File entryFile = new File(targetDir + strEntry);
                    // An entry such as "../x" under "/data/out/" resolves to "/data/x", fails the
                    // check, and is skipped by the inner catch.
                    if (!isInsideTarget(targetDir, entryFile)) {
                        throw new IOException("Entry is outside of the target dir: " + strEntry);
                    }
                    if (entry.isDirectory()) {
                        entryFile.mkdirs();
                        continue;
                    }
                    File entryDir = new File(entryFile.getParent());
                    if (!entryDir.exists()) {
                            entryDir.mkdirs();
                    }
                    
                    FileOutputStream fos = new FileOutputStream(entryFile);
                    dest = new BufferedOutputStream(fos,BUFFER);
                    // read returns -1 at the end of the current entry, not the archive, so each
                    // file receives only its own bytes.
                    while ((count = zis.read(data, 0, BUFFER)) != -1) {
                            dest.write(data, 0, count);
                    }
                    dest.flush();
                    dest.close();
                }
                catch(Exception ex) 
                {
                    ex.printStackTrace();
                    try {
                        if (dest != null) {
                            dest.close();
                        }
                    } catch (IOException closeEx) {
                    }
                }
            }
            zis.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

    private static boolean isInsideTarget(String targetDir, File entryFile) throws IOException {
        // Appending "_" and taking the parent yields the directory itself when targetDir ends with
        // a separator: "/data/out/" gives "/data/out". Without the separator, "/data/out" gives
        // "/data".
        File base = new File(targetDir + "_").getAbsoluteFile().getParentFile();
        String basePath = base.getCanonicalPath();
        // The trailing separator stops a sibling such as "/data/outer" from matching "/data/out".
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return entryFile.getCanonicalPath().startsWith(basePath);
    }
    /**
     * Dotless names are listed and recursed into; dotted ones go to copyToData. Starting from ("",
     * "", dir), a root child "data" recurses, and its child "x.txt" arrives as copyToData("data/",
     * "x.txt").
     */
    public void copyAllFiles(String path, String file,String targetDir) {
        String[] list = null;
        String sf = path+file;
        try {
            list = context.getAssets().list(sf);
            if (!isDir(file)) {
                copyToData(path, file);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < list.length; i++) {
            Log.d("javaname", "file:"+ sf +"/"+ list[i]);
            String fromName = sf;
            // 依赖引用比较：只有最外层传入的字面量""不加分隔符
            if(path !="")
                fromName += "/";
    
            String toName = targetDir;
                // Appends whatever separator was added to fromName, then the child name.
                toName +=fromName.substring(sf.length());
                toName += list[i];
            copyAllFiles(fromName, list[i],toName);     
        }
    
    }
    
    /**
     * 取apk路径
     */
    public String getApkPath(String pkgname) {
        PackageManager pm = context.getPackageManager();
        String path = null;
        try {
            // Returns the package's sourceDir, or null when the package is not found.
            ApplicationInfo appInfo = pm.getApplicationInfo(pkgname, PackageManager.GET_UNINSTALLED_PACKAGES);
            if (appInfo != null) {
                path = appInfo.sourceDir;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            path = null;
        }
        return path;
    }
    
    /**
     * 打开本应用的apk，读取其中的签名文件(RSA/DSA)
     */
    public void UnZipApk(String some){
        //打开zip文件
        ZipInputStream zin = null;
        try {
            File file=new File(context.getPackageResourcePath());  
            if (file.exists()) {  
                zin = new ZipInputStream(new FileInputStream(file)); 
                ZipEntry entry;
                Pattern p = Pattern.compile(".*(RSA|DSA|rsa)$");
                
                while((entry = zin.getNextEntry()) != null){
                  if(!entry.isDirectory()){
                      String entryName = entry.getName();
                      Matcher m = p.matcher(entryName);
                      if(m.matches()){
                          ByteArrayOutputStream baos = new ByteArrayOutputStream();
                          byte[] buffer = new byte[1024];
                          int count = 0;
                          while ((count = zin.read(buffer)) != -1) {
                              baos.write(buffer, 0, count);
                          }
                      }
                  }
            }
            zin.closeEntry();
            zin.close();
        }
    } catch (IOException e) {
        e.printStackTrace();
    }
        
    }
    
    
    /**
     * 将assets中的文件导入到应用的私有目录下面
     */
    public void copyToData(String path,String file){
        //打开文件，这个关键在这里打开了文件
        InputStream input = null;
        try {
            input = context.getAssets().open(path+file);
        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }
        
        File cache = context.getFilesDir();
        
        File df = new File(cache.toString()+"/"+path);
        if(!df.exists()){
            df.mkdirs();
        }
        
        File f = new File(cache.toString()+"/"+path+file);
        if(f.exists()){
            f.delete();
        }
        
        //打开另一个文件，这个管道是到一个新的文件的
        FileOutputStream output;
        try {
            output = new FileOutputStream(f);
            //设定一个缓冲区
            byte[] bt = new byte[102400];
            int c;
            //然后把数据读到缓冲区里面，再写入到输出流里面
            try {
                // Stops on any non-positive count, which covers the -1 returned at end of stream.
                while ((c = input.read(bt)) > 0) {
                    output.write(bt, 0, c); //将内容写到新文件当中
                }
                input.close();
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        
        
    }
    
    
    /**
     * 读取保存在应用私有文件deomfilerw.txt中的名称
     */
    public  String getName() throws Exception {
        FileInputStream inStream = context.openFileInput("deomfilerw.txt");
        ByteArrayOutputStream outStream = new ByteArrayOutputStream(); 
        byte[] buffer = new byte[1024];
        int len = 0;
        while( (len = inStream.read(buffer)) != -1){
            outStream.write(buffer, 0, len);
        }
        inStream.close();
        outStream.close();
        byte[] data = outStream.toByteArray();
        String name = new String(data);
        return name;
    }
}
