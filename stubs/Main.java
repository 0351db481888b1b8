// Plain stand-in for the application's class Main (in kurs.jar) that Starter starts.
// It appends one line to kurs.log in its working directory with its arguments and the
// settings Starter hands on, and does nothing else.
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

public class Main {

    public static void main(String[] args) throws IOException {
        StringBuilder line = new StringBuilder("args=" + Arrays.toString(args));
        for (String key : new String[]{"javaws.msi.dbport", "javaws.kursweb.remote",
                "http.proxyHost", "http.proxyPort", "java.class.path"}) {
            line.append(' ').append(key).append('=').append(System.getProperty(key));
        }
        try (FileWriter out = new FileWriter("kurs.log", true)) {
            out.write(line + "\n");
        }
    }
}
