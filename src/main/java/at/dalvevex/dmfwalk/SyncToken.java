/*
 * Holds a server version and media file count, whose text form "version=N\nfiles=M" is written by
 * toString and read back by parse.
 */
package at.dalvevex.dmfwalk;

public class SyncToken
{
    private int version;
    private int nrOfFiles;

    public static SyncToken parse(String input)
    {
        SyncToken token = new SyncToken();
        String[] lines = input.split("[\r\n]");
        if(lines.length > 0)
        {
            token.setVersion(Integer.parseInt(lines[0].split("=")[1]));
        }
        if(lines.length > 1)
        {
            token.setNrOfFiles(Integer.parseInt(lines[1].split("=")[1]));
        }
        return token;
    }

    public SyncToken() { this(0, 0); }
    public SyncToken(int version, int nrOfFiles)
    {
        this.version = version;
        this.nrOfFiles = nrOfFiles;
    }

    public int getVersion() {
        return version;
    }
    public void setVersion(int version) {
        this.version = version;
    }
    public int getNrOfFiles() {
        return nrOfFiles;
    }
    public void setNrOfFiles(int nrOfFiles) {
        this.nrOfFiles = nrOfFiles;
    }
    @Override
    public String toString()
    {
        return String.format("version=%d\nfiles=%d", getVersion(), getNrOfFiles());
    }
}
