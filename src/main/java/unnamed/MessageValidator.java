package unnamed;

import java.util.Vector;

/**
 * Checks a message before the flow shows or opens it: it needs a text or a link, and a link must
 * start with one of the allowed prefixes ("links.allowed").
 */
public final class MessageValidator {

    private MessageValidator() {
    }

    public static void validate(MessageTemplate template) throws ErrorException {
        boolean valid;
        if (Utils.isEmpty(template.getUrl())) {
            valid = !Utils.isEmpty(template.getText());
        } else {
            valid = false;
            Vector allowed = AppContext.getSettings().getAllowedTemplates();
            for (int i = 0; i < allowed.size() && !valid; i++) {
                valid = template.getUrl().startsWith(((MessageTemplate) allowed.elementAt(i)).getUrl());
            }
        }
        if (!valid) {
            throw new ErrorException("AutoLaunchError", AppContext.getSettings().getMessage("AutoLaunchError").getText());
        }
    }
}
