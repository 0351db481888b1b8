/*
 * Downloads a fixed list of jars and a hash list into the system temp directory, reuses cached
 * jars whose MD5 matches the list, then starts the class Main in a new JVM with those jars on the
 * classpath. run drives it: download and loadMD5 fetch and parse the hash list, getMD5 hashes each
 * cached jar, and download with copyFile refetches the ones that differ. run then normalizes the
 * arguments and calls launchExternally, which builds the command line with append and
 * getClassPath. run also sets the shared static workingDir, which the child process later uses as
 * its directory. Any Throwable that escapes run is shown in an error dialog, and the launcher
 * exits with -1.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;

public class Starter {

    public static final boolean MAC_OS_X = (System.getProperty("os.name")
            .toLowerCase().startsWith("mac os x"));
 
    /**
     * Matches the lower-cased OS name by substring, so "Linux" matches through "nux". Together
     * with MAC_OS_X, it picks the java executable name and the classpath separator.
     */
    public static final boolean UNIX =
    	    ((System.getProperty("os.name").toLowerCase().indexOf("nix")>=0) || 
    	     (System.getProperty("os.name").toLowerCase().indexOf("nux")>=0) || 
    	     (System.getProperty("os.name").toLowerCase().indexOf("aix")>=0 )); 
    
    /**
     * When true, run starts Main inside this JVM through launchInternally instead of a child
     * process.
     */
    public static final boolean DEBUG = false;

    /**
     * The child process runs in this directory. run replaces it only when four arguments are given
     * and the third looks like a path.
     */
    private static File workingDir = new File(".");

    public static void main(String[] args)  {
        try{
            run(args);	
        }catch(Throwable t){
            t.printStackTrace();
            // The stack trace is written into a byte buffer so the dialog shows the same text as
            // the console.
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            t.printStackTrace(new PrintStream(bout));
            JOptionPane.showMessageDialog(null, new String(bout.toByteArray()), "Kursweb Starter", JOptionPane.ERROR_MESSAGE);
            System.exit(-1);
            
        }

    }

    public static void run(String[] args) {

        List<URL> urls = new ArrayList<URL>();
        List<File> files = new ArrayList<File>();
        try {
            File tempDir = new File(System.getProperty("java.io.tmpdir"));
            
            // md5.txt is downloaded again on every run. If the download fails, the IOException is
            // wrapped in the RuntimeException below, but a missing or unreadable file only leaves
            // the Properties empty.
            Properties md5=loadMD5(download(tempDir, "md5.txt"));
            MessageDigest md = MessageDigest.getInstance("md5");

            for (String jar:JARS){
                File f = new File(tempDir, jar);
                if (f.exists()) {
                    String cachedMd5=getMD5(f, md);
                    
                    
                    // The listed hash is trimmed because Properties keeps trailing whitespace in
                    // values. A jar is downloaded again whenever its hash differs from the listed
                    // one.
                    if (cachedMd5.equals(md5.getProperty(jar,"").trim())){
                        System.out.println("cashed "+f);
                    }else{
                        System.out.println(f+" "+cachedMd5+" "+md5.getProperty(jar));
                        // download writes to the same tempDir file, overwriting the stale copy.
                        f=download(tempDir, jar);
                    }
                }else{
                    f=download(tempDir, jar);
                }
                // urls is used only by the in-process launch. files feeds the child's classpath,
                // in JARS order.
                urls.add(f.toURL()); 
                files.add(f);

            }
        }catch (Exception e) {
            throw new RuntimeException("Probleme beim Download", e);	
        }

        // With no arguments, Main is started with "derby" and "derby-kurs.xml".
        if(args.length==0) {
            args=new String[]{
                    "derby","derby-kurs.xml"};
        }
        // The regex matches a forward slash or a backslash anywhere in the third argument. That
        // argument becomes the working directory, created with parents if missing, and is then
        // passed on to Main as "kurs".
        if (args.length==4 && args[2]!=null && args[2].matches(".*[/\\\\].*")){
            workingDir=new File(args[2]);
            if (!workingDir.exists()){
                workingDir.mkdirs();
            }
            System.out.println("working dir "+workingDir+" "+workingDir.exists());
            args[2]="kurs";

        }
 
        // Cuts the array at its first null, for example {"a", null, "b"} becomes {"a"}.
        for (int i=0;i<args.length;i++){
            if (args[i]==null){
                String[] copy= new String[i];
                System.arraycopy(args, 0, copy, 0, i);
                args=copy;
                break;
            }
        }
       
        // Any exception from either launch path leads to one external launch attempt. If that
        // attempt also throws, the exception reaches main's dialog.
        try {
            if (DEBUG){
                launchInternally(args, urls);
            }else{
                launchExternally(args, files);
            }
        }catch(Exception e){
            e.printStackTrace();
            launchExternally(args, files);
        }
 


    }

    private static void launchInternally(String[] args, List<URL> urls)
    throws ClassNotFoundException, NoSuchMethodException,
    IllegalAccessException, InvocationTargetException {
        // The default URLClassLoader parent is the system class loader. Setting it as the context
        // loader lets code in Main that resolves classes through the thread context loader find
        // the jars.
        URLClassLoader urlClassLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]));
        Thread.currentThread().setContextClassLoader(urlClassLoader);

        // Run the main class using reflection.
        Class<?> mainClass = urlClassLoader.loadClass("Main");
        Method method = mainClass.getDeclaredMethod("main",
                String[].class);
        // args is wrapped in an Object[] so invoke passes the whole array as main's single
        // parameter instead of spreading it as varargs.
        method.invoke(null, new Object[]{args});
    }

    private static void launchExternally(String[] args, List<File> files){
        List<String> cmd=new ArrayList<String>();
        // Uses the java binary of the JVM running this launcher.
        cmd.add(System.getProperty("java.home")+"/bin/"+(MAC_OS_X | UNIX ?"java":"java.exe"));
        cmd.add("-Xmx512m");
        cmd.add("-Xms256m");
        // Keep the Sun Java lib\ext directory out of the child's extension path
        if (System.getProperty("java.ext.dirs")!=null){
            // The pattern matches only the backslash-separated form Sun\Java\lib\ext, so only
            // Windows-style entries are renamed.
            cmd.add("-Djava.ext.dirs="+System.getProperty("java.ext.dirs").replaceAll("Sun\\\\Java\\\\lib\\\\ext", "no-sun-ext-lib"));
        }
       
        // Each of these system properties is forwarded to the child as -Dkey=value, and only when
        // it is set on the launcher.
        append(cmd,"javaws.msi.dbport");
        append(cmd,"javaws.kursweb.remote");
        append(cmd,"http.proxyHost");
        append(cmd,"http.proxyPort");
        
        cmd.add("-cp");

        cmd.add(getClassPath(files));
        cmd.add("Main");
        Collections.addAll(cmd,args);
        System.out.println(cmd);
        ProcessBuilder pb = new ProcessBuilder(cmd);

        // The launcher exits right after start without waiting for the child or reading its
        // output.
        pb.directory(workingDir);
        try {
            pb.start();
            System.exit(0);
        } catch (IOException e1) {
            throw new RuntimeException("Probleme beim Start der Applikation", e1);

        }
    }


    private static void append(List<String> cmd, String key){
        String value=System.getProperty(key);
        if (value!=null){
            cmd.add("-D"+key+"="+value);
        }
    }

    private static String getClassPath(List<File> files ){
        StringBuilder sb = new StringBuilder();
        for (File file:files){
            if (sb.length()>0){
                // For example, two jars on Linux give "/tmp/kurs.jar:/tmp/activation.jar". On
                // other systems ";" is used.
                sb.append(MAC_OS_X || UNIX ? ":" : ";");
            }
            sb.append(file.getAbsolutePath());
        }
        return sb.toString();


    }
 
    /**
     * Each name is used as the file name in the temp directory, the suffix of the download URL and
     * the key in md5.txt. The array order is the classpath order, so classes in kurs.jar are found
     * before same-named ones in later jars.
     */
    private static String[] JARS=new String[]{
            "kurs.jar",
            "activation.jar",
            "antlr-2.7.6.jar",
            "c3p0-0.9.5.2.jar",
            "mchange-commons-java-0.2.11.jar",	
            "commons.jar",
            "derby-10.12.1.1.jar",	
            "derbyclient-10.12.1.1.jar",
            "forms_rt.jar",
            "glazedlists.jar",
            "hibernate-annotations.jar",
            "hibernate-utils.jar",
            "httpclient-4.2.2.jar",
            "httpcore-4.2.3.jar",
            "httpmime-4.2.2.jar",
            "hibernate3.jar",
            "http.jar",
            "jaxb-api.jar",
            "jaxb-impl.jar",
            "jaxb-xjc.jar",
            "jaxws-api.jar",
            "jaxws-rt.jar",
            "jgoodies.jar",
            "jsr173_api.jar",
            "jsr181-api.jar",
            "jsr250-api.jar",
            "juh.jar",
            "jurt.jar",
            "log4j-1.2.11.jar",
            "mimepull.jar",
            "resolver.jar",
            "ridl.jar",
            "rsslib4j-0.2.jar",
            "saaj-api.jar",
            "saaj-impl.jar",
            "sandbox.jar",
            "sjsxp.jar",
            "stax-ex.jar",
            "streambuffer.jar",
            "unoil.jar",
            "velocity-dep-1.4.jar",
            "xstream.jar",
            "shef.jar",
            "wsdl.jar",
            "jcalendarbutton-1.4.5.jar",
            "google.jar",
            "jackson-core-2.1.3.jar",
            "jetty-6.1.26.jar",
            "jetty-util-6.1.26.jar",
            "servlet-api.jar"
    };
      
    private static String getMD5(File f, MessageDigest md ){
        if (f.exists()){
            FileInputStream in = null;
            try {
                in = new FileInputStream(f);
                // The digest is reset because one MessageDigest instance is reused for every jar
                // in run.
                byte[] b=new byte[256*1024];
                md.reset();
                int len;
                while( (len=in.read(b))>=0) {
                    md.update(b,0,len);
                }

                b=md.digest();
                // Signum 1 keeps the value non-negative. toString(16) drops leading zeros, so a
                // digest starting with byte 0x0a yields 31 hex characters before padding.
                BigInteger bigInt = new BigInteger(1,b);
                String hashtext = bigInt.toString(16);
                // Zero pad to the full 32 hex chars.
                while(hashtext.length() < 32 ){
                    hashtext = "0"+hashtext;
                }
                return hashtext;
            } catch (IOException e) {
                e.printStackTrace();
            }finally{
                if (in!=null){
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        // Returned when the file is missing or reading it failed, after the stack trace has been
        // printed.
        return "";

    }

    private static Properties loadMD5(File f){
        Properties p=new Properties();
        if (f.exists()){
            try {
                FileInputStream in = new FileInputStream(f);
                p.load(in);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return p;
    }


    private static File download(File tempDir, String name) throws IOException {

        File dest = new File(tempDir, name);
        // The URL is a fixed base followed by the jar or list name, for example
        // ".../webstart/kurs.jar".
        URL url = new URL("https://downloads.example/webstart/"+name);
        System.out.println("download "+dest);
        InputStream in = url.openStream();
        copyFile(in,dest);


        return dest;
    }

    private static void copyFile(InputStream is, File dest) throws IOException{


        OutputStream os=null;
        try {
            os = new FileOutputStream(dest);
            byte[] buffer = new byte[32*1024];
            int length;
            // read returns -1 at end of stream, which ends the loop. The finally block closes the
            // input stream even when opening the output file fails.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        }finally{
            is.close();
            if (os!=null)
            {
                os.close();
            }
        }
    }


}
