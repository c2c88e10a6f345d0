// Stand-in for the NAS: a CGI that serves several functions.
package standin.nas;

import java.util.HashMap;
import java.util.Map;

/**
 * A CGI whose requests name their function in one parameter ("func", "subfunc"): subclasses
 * register one handler a function with on(); "" stands for a request without the parameter. A
 * function the stand-in does not serve gets {"status":0} and a line on stderr, so a missing one
 * shows.
 */
public abstract class FuncCgi implements CgiHandler {

    private final String funcParam;
    private final Map<String, CgiHandler> functions = new HashMap<>();

    protected FuncCgi(String funcParam) {
        this.funcParam = funcParam;
    }

    protected final void on(String func, CgiHandler handler) {
        functions.put(func, handler);
    }

    @Override
    public CgiReply handle(CgiRequest request, NasState state) {
        String func = request.param(funcParam);
        CgiHandler handler = functions.get(func == null ? "" : func);
        if (handler == null) {
            System.err.println("NAS stand-in: " + request.path + " " + funcParam + "=" + func + " is not served");
            return CgiReply.json(new Json().put("status", 0));
        }
        return handler.handle(request, state);
    }
}
