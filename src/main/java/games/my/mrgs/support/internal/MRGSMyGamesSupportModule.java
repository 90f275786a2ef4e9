/*
 * Connects the transfer manager to the support singleton. init registers this object as the
 * delegate for the ticket-check action. From then on, every finished or failed upload of that
 * action is forwarded to MRGSMyGamesSupportImpl, which matches it to its callback by id.
 */
package games.my.mrgs.support.internal;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.support.MRGSMyGamesSupport;

import java.util.Map;

import org.json.JSONObject;

/**
 * Support module, loaded by MRGServiceImpl from MRGSModules.MY_GAMES_SUPPORT. It takes the
 * server's replies to the ticket checks (SupportCheckTickets) to the support.
 */
final class MRGSMyGamesSupportModule implements MRGSModule, MRGSTransferManager.MRGSTransferManagerDelegate {

    /**
     * Without the registration in init, ticket replies would reach no handler and checkTickets
     * callbacks would stay unanswered. init always reports success, since the module reads none of
     * its parameters.
     */
    @Override
    public boolean init(MRGService service,
                        MRGServiceParams params,
                        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        Map<String, JSONObject> jsonParams) {
        ((MRGServiceImpl) service).registerTransferManagerDelegate(MRGSMyGamesSupportImpl.ACTION_CHECK_TICKETS, this);
        return true;
    }

    @Override
    public void uploadFinished(String response, MRGSMap request) {
        support().onTicketsAnswered(response, request);
    }

    @Override
    public void uploadFailed(MRGSMap transaction, String error, MRGSMap request) {
        // The transaction argument is not needed; the request map alone carries the call id.
        support().onTicketsFailed(error, request);
    }

    /**
     * Goes through getInstance, so the same shared instance that the support calls used receives
     * the replies.
     */
    private static MRGSMyGamesSupportImpl support() {
        return (MRGSMyGamesSupportImpl) MRGSMyGamesSupport.getInstance();
    }

    @Override
    public String getName() {
        return MRGSModules.MY_GAMES_SUPPORT.moduleName;
    }

    @Override
    public String getVersion() {
        return "6.13.2";
    }

    @Override
    public String getBuild() {
        return String.valueOf(11395);
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }
}
