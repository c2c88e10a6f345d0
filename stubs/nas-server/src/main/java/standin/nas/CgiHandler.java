// Stand-in for the NAS: the handler of one CGI path.
package standin.nas;

/** Answers the requests to one CGI path; NasServer maps each path to its handler. */
public interface CgiHandler {
    CgiReply handle(CgiRequest request, NasState state);
}
