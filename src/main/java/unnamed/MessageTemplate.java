package unnamed;

/**
 * A message to show or a link to open. Every text lookup returns one with only its text set.
 */
public class MessageTemplate {
    private String url;
    private String header;
    private String text;

    public MessageTemplate() {
    }

    public MessageTemplate(String url, String header, String text) {
        this.url = url;
        this.header = header;
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
