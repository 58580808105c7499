package calralia.gis.exception;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * A PrintWriter (so a Throwable can print its stack trace into it) that keeps the writer it
 * collects into. The mode is 'd' while the writer is open and 'c' once it is closed.
 */
public class BaseWriter extends PrintWriter {
    protected Writer writer;
    protected char mode;

    public BaseWriter(Writer writer) {
        super(writer);
        this.writer = writer;
        this.mode = 'd';
    }

    public void close() {
        super.close();
        mode = 'c';
    }
}
