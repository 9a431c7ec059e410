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
    private static boolean sessionStartup = false;
    
    /**
     * Stores the IVR settings passed in, if any template uses a postd.
     * 
     * @param ivrParams the storage for the IVR cookies
     */
    public static void handleIvrParams(Hashtable ivrParams) {
        // The templates are only checked on the first call.
        if (!sessionStartup) {
            // Collect the templates of all tabs.
            Vector allPostdStrings = new Vector();
            // Templates of enabled tokens and enabled service links are scanned only on the first
            // call. The result holds for the rest of the process.
            Vector myVect = AppContext.getSettings().getTabSet().getTabs();
            for (int i = 0; i < myVect.size(); ++i) {
                Object tab = myVect.elementAt(i);
                if (tab instanceof Token) {
                    TokenSettings rts = ((Token) tab).getSettings();
                    if (rts.isEnabled()) {
                        allPostdStrings.addElement(rts.getTemplate());
                    } 
                } else if (tab instanceof ServiceTab) {
                    ServiceTab st = (ServiceTab) tab;
                    if (!st.getLink().isDisabled()) {
                        allPostdStrings.addElement(st.getLink().getTemplate());
                    }
                }
            }
            
            // Iterate the templates looking for a postd string.
            for (int i = 0; i < allPostdStrings.size(); ++i) {
                MessageTemplate messageTemplate 
                    = (MessageTemplate) allPostdStrings.elementAt(i);
                if (Utils.templateContains(messageTemplate, ";postd=")) {
                    // This means there is at least one template that contains it.  
                    usingIvrPostd = true;
                    break;
                }
            }
            
            // This is set even when no postd was found, so the scan never repeats.
            sessionStartup = true;
        }
        
        if (usingIvrPostd) {
            
            // Update the IVR settings.
            String postdRand = 
                (String) ivrParams.get("IVRPOSTD");
            String postdPause = (String) 
                ivrParams.get("IVRPAUSE");
            String postdUseRand = (String) 
                ivrParams.get("IVRENABLED");
            
            // Only store when the enabled flag, or both postd and pause, are given
            if (!Utils.isEmpty(postdUseRand) 
                || (!Utils.isEmpty(postdRand) && !Utils.isEmpty(postdPause))) {
                
                // Saved as postd + "0" + pause + "0" + enabled, for example "123", "2", "true"
                // gives "123020true". Reading splits at the last two "0" characters, so the pause
                // must not contain "0". A missing postd or pause is saved empty.
                String complete = (postdRand == null ? "" : postdRand)
                    + "0" + (postdPause == null ? "" : postdPause) + "0" + postdUseRand; 
                Registry.getInstance().getStore().setIvrSettings(complete);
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
            String tempInput = Registry.getInstance()
                .getStore().getIvrSettings();
            
            boolean isIVR = true;
            String tempPostd;
            String tempPause;
            
            //First see if the saved settings exist
            if (!Utils.isEmpty(tempInput) 
                && tempInput.indexOf("0") != -1) {
                // "123020true" splits into postd "123", pause "2" and the flag "true".
                int tempIndex2 = tempInput.lastIndexOf("0");
                int tempIndex = tempInput.lastIndexOf("0", tempIndex2 - 1);
                
                tempPostd = tempInput.substring(0, tempIndex);
                tempPause = tempInput.substring(tempIndex + 1, tempIndex2);
                tempInput = tempInput.substring(tempIndex2 + 1);
                // IVR is applied only when the stored flag is exactly "true".
                isIVR = (Boolean.toString(true).equals(tempInput)); 
            } else {
                // With nothing saved, the flow's title and subtitle serve as postd and pause, and
                // IVR stays on.
                tempPostd = FlowManager.getInstance().getTitle();
                tempPause = FlowManager.getInstance().getSubtitle();
            }
            
            if (isIVR) {
                // A placeholder is replaced only when the value differs from the placeholder
                // itself.
                if (!";postd=".equals(tempPostd)) {
                    Utils.replaceInTemplate(
                        messageTemplate, 
                        ";postd=", 
                        tempPostd);
                }
                if (!"p".equals(tempPause)) {
                    Utils.replaceInTemplate(
                        messageTemplate, 
                        "p", 
                        tempPause);
                }
            } else {
                // Cut the ";postd=" part off the URL and the header.  
                
                // Handle the URL
                String url = messageTemplate.getUrl();
                // The URL and the header are both cut at their first ";postd=", dropping it and
                // everything after it.
                String terminalPhone = url.substring(0, url.indexOf(";postd="));
                messageTemplate.setUrl(terminalPhone);
                
                // Handle the header.  
                String spmlHttpUrl = messageTemplate.getHeader();
                spmlHttpUrl = spmlHttpUrl.substring(0, spmlHttpUrl.indexOf(";postd="));
                messageTemplate.setHeader(spmlHttpUrl);
            }
        }
    }
}
