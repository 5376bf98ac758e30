package srb.ctb.pulse.heartrate.camera.ecg4everybody.util.data;

/**
 * A crowdsourcing message: its time text and its text.
 */
public class Message {
    protected String time;
    protected String message;

    public String getTime() {
        return time;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return time + ": " + message;
    }
}
