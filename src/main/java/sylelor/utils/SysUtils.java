package sylelor.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Diverse System Utilities.
 */
public class SysUtils {

    public static String TAG = "SysUtils";
    public static String CRLF = System.getProperty("line.separator");

    /**
     * The extension is replaced by .bak, for example a/b.txt becomes a/b.bak. A file name without
     * a dot (one in a folder name does not count) makes substring throw, and the method returns
     * false.
     */
    public static boolean bakFile(String filename) {
        try {
            File file = new File(filename);
            String name = file.getName();
            String ext = name.substring(0, name.lastIndexOf('.')) + ".bak";
            return file.renameTo(new File(file.getParentFile(), ext));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Download file.
     *
     * @param address the address
     * @param fname   the fname
     * @return boolean boolean
     */
    public static boolean downloadFile(final String address, final String fname) {
        try {
            URL url = new URL(address);
            chkDir(fname);
            // Uses the platform's default charset for reading. Line endings become \n, and a final
            // line without a newline still gets one.
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
            try {
                FileOutputStream fos = new FileOutputStream(fname);
                OutputStreamWriter ofos = new OutputStreamWriter(fos, "UTF-8");
                try {
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        ofos.write(inputLine + "\n");
                    }
                } finally {
                    ofos.close();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Download file string.
     *
     * @param address the address
     * @return the string
     */
    public static String downloadFile(String address) {
        // Each line ends with CRLF. On any failure null is returned.
        String rc = "";
        try {
            URL url = new URL(address);
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
            try {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    rc += inputLine + '\r' + '\n';
                }
            } finally {
                in.close();
            }
            return rc;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Download from url boolean.
     *
     * @param url    the url
     * @param toFile the to file
     * @return the boolean
     */
    public static boolean downloadFromUrl(String url, String toFile) {
        String path;
        try {

            // Creating the directory here repeats what saveString does through chkDir. A failed
            // download saves nothing and returns false.
            path = stripFileDir(toFile);
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            String content = downloadFile(url);
            return content != null && saveString(content, toFile);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Read file ansi string.
     *
     * @param filename the filename
     * @return the string
     */
    public static String readFileANSI(String filename) {
        return readFile(filename, "Cp1252");
    }

    /**
     * Read file string.
     *
     * @param filename the filename
     * @return the string
     */
    public static String readFile(String filename) {
        return readFile(filename, "UTF-8");
    }

    /**
     * Read file string.
     *
     * @param filename    the filename
     * @param isWesternEU the is western eu
     * @return the string
     */
    public static String readFile(String filename, boolean isWesternEU) {
        return (isWesternEU ? readFileANSI(filename) : readFile(filename));
    }

    /**
     * Read file string.
     *
     * @param filename the filename
     * @param charset  the charset
     * @return the string
     */
    public static String readFile(String filename, String charset) {
        StringBuilder s = new StringBuilder();
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(filename), charset));
            try {
                String l;
                while ((l = r.readLine()) != null) {
                    s.append(l);
                    s.append("\n");
                }
            } finally {
                r.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // An unreadable file that does exist returns whatever was read before the error.
            if (!fileExists(filename)) {
                return "";
            }
        }
        return s.toString();
    }

    /**
     * Directory exists boolean.
     *
     * @param dir the dir
     * @return the boolean
     */
    public static boolean directoryExists(String dir) {
        File dp = new File(dir);
        return dp.exists() && dp.isDirectory();
    }

    /**
     * File exists boolean.
     *
     * @param fname the fname
     * @return the boolean
     */
    public static boolean fileExists(String fname) {
        if (fname == null) {
            return false;
        }
        File fp = new File(fname);
        return (fp.exists());
    }

    /**
     * Delete file boolean.
     *
     * @param fname the fname
     * @return the boolean
     */
    public static boolean deleteFile(String fname) {
        if (fname != null) {
            if (fileExists(fname)) {
                File fp = new File(fname);
                return (fp.delete());
            }
        }
        return false;
    }

    /**
     * Copy file.
     *
     * @param src the src
     * @param dst the dst
     */
    public static boolean copyFile(String src, String dst) {
        return copyFile(new File(src), new File(dst));
    }

    private static boolean copyFile(File src, File dst) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inChannel != null) {
                    inChannel.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Strip file name string.
     *
     * @param fpath the fpath
     * @return the string
     */
    public static String stripFileName(String fpath) {
        return getFileName(fpath);
    }

    /**
     * Gets file name.
     *
     * @param fpath the fpath
     * @return the file name
     */
    public static String getFileName(String fpath) {
        // A backslash takes precedence: if the path has any backslash, forward slashes are
        // ignored.
        if (fpath.contains("\\")) {
            return fpath.substring(fpath.lastIndexOf('\\') + 1);
        } else if (fpath.contains("/")) {
            return fpath.substring(fpath.lastIndexOf('/') + 1);
        } else {
            return fpath;
        }
    }

    /**
     * Strip file dir string.
     *
     * @param fpath the fpath
     * @return the string
     */
    public static String stripFileDir(String fpath) {
        return getFileDir(fpath);
    }

    /**
     * Gets file dir.
     *
     * @param fpath the fpath
     * @return the file dir
     */
    public static String getFileDir(String fpath) {
        if (fpath.contains("\\")) {
            return fpath.substring(0, fpath.lastIndexOf('\\'));
        } else if (fpath != null && fpath.contains("/")) {
            return fpath.substring(0, fpath.lastIndexOf('/'));
        } else {
            return "";
        }
    }

    /**
     * Remove file ext string.
     *
     * @param fname the fname
     * @return the string
     */
    public static String removeFileExt(String fname) {
        return (fname.contains(".") ? fname.substring(0, fname.lastIndexOf('.')) : fname);
    }

    /**
     * Gets file ext.
     *
     * @param fname the fname
     * @return the file ext
     */
    public static String getFileExt(String fname) {
        // With no dot, lastIndexOf returns -1, so the whole name is returned as the extension.
        return fname.substring(fname.lastIndexOf(".") + 1, fname.length());
    }

    /**
     * Change file ext string.
     *
     * @param fname the fname
     * @param ext   the ext
     * @return the string
     */
    public static String changeFileExt(String fname, String ext) {
        String tmp = ext;
        if (!(ext.startsWith("."))) {
            tmp = "." + ext;
        }
        return removeFileExt(fname) + tmp;
    }

    /**
     * Create numbered file name string.
     *
     * @param fname the fname
     * @return the string
     */
    public static String createNumberedFileName(String fname) {
        // A name like x(3).txt continues from 4; other names start at (1). Loops until an unused
        // name is found.
        int i = 0;
        boolean hasExt = getFileName(fname).contains(".");
        String fnameNoExt = hasExt ? removeFileExt(fname) : fname;
        String fnameOnly = fnameNoExt;
        String ext = hasExt ? "." + getFileExt(fname) : "";
        if (fnameNoExt.endsWith(")")) {
            int start = fnameNoExt.lastIndexOf("(") + 1;
            try {
                i = Integer.parseInt(fnameNoExt.substring(start, fnameNoExt.length() - 1));
                try {
                    fnameOnly = fnameNoExt.substring(0, fnameNoExt.lastIndexOf("("));
                } catch (Exception ex) {
                }
            } catch (Exception ex) {
            }

        }
        while (true) {
            i++;
            String fn = fnameOnly + "(" + i + ")" + ext;
            File f = new File(fn);
            if (!(f.exists())) {
                return fn;
            }
        }
    }

    /**
     * Checks the directory of the given file and creates it if missing.
     */
    public static boolean chkDir(final String file) {
        // An empty directory part means the current directory, which counts as present.
        String dir = stripFileDir(file);
        if (dir != null) {
            if (!(dir.trim().length() > 0)) {
                return true;
            }
        } else {
            return true;
        }
        File fp = new File(dir);
        if (!fp.exists()) {
            fp.mkdirs();
        }
        return ((fp.exists()));
    }

    public static boolean saveString(String content, String file) {
        return saveString(content, file, true);
    }

    /**
     * Save string boolean.
     *
     * @param content the content
     * @param file    the file
     * @return the boolean
     */
    public static boolean saveString(String content, String file, boolean trace) {
        if (chkDir(file)) {
            try {
                File f = new File(file);
                FileOutputStream ous = new FileOutputStream(f);
                OutputStreamWriter ow = new OutputStreamWriter(ous, StandardCharsets.UTF_8);
                try {
                    ow.write(content);
                    ow.flush();
                } finally {
                    ow.close();
                }
                return true;
            } catch (Exception e) {
                if (trace) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Read text boolean.
     *
     * @param lines the lines
     * @param file  the file
     * @return the boolean
     */
    public static boolean readText(ArrayList<String> lines, String file) {
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            try {
                lines.clear();
                String s;
                while ((s = br.readLine()) != null) {
                    lines.add(s);
                }
            } finally {
                br.close();
            }
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Append string boolean.
     *
     * @param content the content
     * @param file    the file
     * @return the boolean
     */
    public static boolean appendString(String content, String file) {
        if (chkDir(file)) {
            try {
                File f = new File(file);
                // The second argument true appends to the file. Uses the platform's default
                // charset.
                FileWriter fileWriter = new FileWriter(f, true);
                try {
                    fileWriter.write(content);
                } finally {
                    fileWriter.close();
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Check writeable dir boolean.
     *
     * @param dir the dir
     * @return the boolean
     */
    public static boolean checkWriteableDir(String dir) {
        // Probes by writing and then deleting test.txt, so a file with that name in the directory
        // is overwritten and then removed. An empty dir is the current directory.
        if (!dir.isEmpty() && !dir.endsWith("/")) {
            dir += "/";
        }
        dir += "test.txt";
        boolean resp = saveString("Testfile, delete this file.", dir);
        if (resp) {
            deleteFile(dir);
        }
        return resp;
    }

    /**
     * Check writeable file boolean.
     *
     * @param file the file
     * @return the boolean
     */
    public static boolean checkWriteableFile(String file) {
        return checkWriteableDir(stripFileDir(file));
    }


    /**
     * Array to strings string [ ].
     *
     * @param array the array
     * @return the string [ ]
     */
    public static String[] arrayToStrings(List<String> array) {
        String[] rc = new String[array.size()];
        for (int i = 0; i < array.size(); i++) {
            rc[i] = array.get(i);
        }
        return rc;
    }

    /**
     * Strings to array list.
     *
     * @param strings the strings
     * @return the list
     */
    public static List<String> stringsToArray(String[] strings) {
        List<String> rc = new ArrayList<>();
        for (int i = 0; i < strings.length; i++) {
            rc.add(strings[i]);
        }
        return rc;
    }
}
