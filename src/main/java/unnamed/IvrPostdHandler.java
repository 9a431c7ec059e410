package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Manages the postd string used when dialing IVR numbers.
 */
public final class IvrPostdHandler {

    /** 
     * Flag to mark if a postd template is in use and therefore 
     * an IVR postd needs to be applied. 
     */
    private static boolean usingIvrPostd = false;
    
    /** Flag to mark a first time initialization */
    private static boolean templatesScanned = false;
    
    /**
     * Stores the IVR settings passed in, if any template uses a postd.
     * 
     * @param ivrParams the storage for the IVR cookies
     */
    public static void handleIvrParams(Hashtable ivrParams) {
        // The templates are only checked on the first call.
        if (!templatesScanned) {
            // Collect the templates of all tabs.
            Vector templates = new Vector();
            // Templates of enabled tokens and enabled service links are scanned only on the first
            // call. The result holds for the rest of the process.
            Vector tabs = AppContext.getSettings().getTabSet().getTabs();
            for (int i = 0; i < tabs.size(); ++i) {
                Object tab = tabs.elementAt(i);
                if (tab instanceof Token) {
                    TokenSettings settings = ((Token) tab).getSettings();
                    if (settings.isEnabled()) {
                        templates.addElement(settings.getTemplate());
                    } 
                } else if (tab instanceof ServiceTab) {
                    ServiceTab serviceTab = (ServiceTab) tab;
                    if (!serviceTab.getLink().isDisabled()) {
                        templates.addElement(serviceTab.getLink().getTemplate());
                    }
                }
            }
            
            // Iterate the templates looking for a postd string.
            for (int i = 0; i < templates.size(); ++i) {
                MessageTemplate messageTemplate 
                    = (MessageTemplate) templates.elementAt(i);
                if (Utils.templateContains(messageTemplate, ";postd=")) {
                    // This means there is at least one template that contains it.  
                    usingIvrPostd = true;
                    break;
                }
            }
            
            // This is set even when no postd was found, so the scan never repeats.
            templatesScanned = true;
        }
        
        if (usingIvrPostd) {
            
            // Update the IVR settings.
            String postd = 
                (String) ivrParams.get("IVRPOSTD");
            String pause = (String) 
                ivrParams.get("IVRPAUSE");
            String enabled = (String) 
                ivrParams.get("IVRENABLED");
            
            // Only store when the enabled flag, or both postd and pause, are given
            if (!Utils.isEmpty(enabled) 
                || (!Utils.isEmpty(postd) && !Utils.isEmpty(pause))) {
                
                // Saved as postd + "0" + pause + "0" + enabled, for example "123", "2", "true"
                // gives "123020true". Reading splits at the last two "0" characters, so the pause
                // must not contain "0". A missing postd or pause is saved empty.
                String settings = (postd == null ? "" : postd)
                    + "0" + (pause == null ? "" : pause) + "0" + enabled; 
                Registry.getInstance().getInstances().setIvrSettings(settings);
                // Persist this IVR Info.
                Registry.getInstance().save();
            }
        }
    }
    
    /**
     * Applies the suffix if IVR is being used. 
     * 
     * @param messageTemplate to get the string
     */
    public static void applyPostdSuffix(MessageTemplate  messageTemplate) {

        // First check whether the postd is included here 
        boolean hasPostd 
            = Utils.templateContains(messageTemplate, ";postd=");
        if (hasPostd) {
            // See if anything was saved in the last round.
            String saved = Registry.getInstance()
                .getInstances().getIvrSettings();
            
            boolean ivrEnabled = true;
            String postd;
            String pause;
            
            //First see if the saved settings exist
            if (!Utils.isEmpty(saved) 
                && saved.indexOf("0") != -1) {
                // "123020true" splits into postd "123", pause "2" and the flag "true".
                int pauseEnd = saved.lastIndexOf("0");
                int postdEnd = saved.lastIndexOf("0", pauseEnd - 1);
                
                postd = saved.substring(0, postdEnd);
                pause = saved.substring(postdEnd + 1, pauseEnd);
                saved = saved.substring(pauseEnd + 1);
                // IVR is applied only when the stored flag is exactly "true".
                ivrEnabled = (Boolean.toString(true).equals(saved)); 
            } else {
                // With nothing saved, the flow's title and subtitle serve as postd and pause, and
                // IVR stays on.
                postd = FlowManager.getInstance().getTitle();
                pause = FlowManager.getInstance().getSubtitle();
            }
            
            if (ivrEnabled) {
                // A placeholder is replaced only when the value differs from the placeholder
                // itself.
                if (!";postd=".equals(postd)) {
                    Utils.replaceInTemplate(
                        messageTemplate, 
                        ";postd=", 
                        postd);
                }
                if (!"p".equals(pause)) {
                    Utils.replaceInTemplate(
                        messageTemplate, 
                        "p", 
                        pause);
                }
            } else {
                // Cut the ";postd=" part off the URL and the header.  
                
                // Handle the URL
                String url = messageTemplate.getUrl();
                // The URL and the header are both cut at their first ";postd=", dropping it and
                // everything after it.
                messageTemplate.setUrl(url.substring(0, url.indexOf(";postd=")));
                
                // Handle the header.  
                String header = messageTemplate.getHeader();
                messageTemplate.setHeader(header.substring(0, header.indexOf(";postd=")));
            }
        }
    }
}
