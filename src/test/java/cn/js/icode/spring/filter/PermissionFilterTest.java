/*
 * Drives PermissionFilter with mocked requests against the console server that Console starts.
 * Each visit builds a request whose servlet path is the normalised URI and whose cookie, when
 * given, holds the URL-encoded user JSON. It then checks whether the filter redirected or passed
 * the request down the chain. The results for users 1 and 3 depend on the permission data that the
 * server answers from.
 */
package cn.js.icode.spring.filter;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import cn.js.icode.Console;
import cn.js.icode.common.CommonMPI;
import cn.js.icode.common.config.Constants;

import java.net.URI;
import java.net.URLEncoder;

import javax.servlet.FilterChain;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

public class PermissionFilterTest {
    /**
     * One filter instance serves every test and is initialised once in setUpClass.
     */
    private static PermissionFilter filter = new PermissionFilter();
    private static String consoleRoot = CommonMPI.getConsoleRoot();
    /**
     * Replaced on each visit, so a verify on chain checks only the latest visit.
     */
    private FilterChain chain;

    @BeforeClass
    public static void setUpClass() throws Exception {
        Console.start();
        // The console server is started first, so it is up before init and before any visit.
        filter.init(null);
    }

    private HttpServletResponse visit(String uri, String user) throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        // Normalising turns /public/../index.do into /index.do, so the filter checks that path.
        when(request.getServletPath()).thenReturn(new URI(uri).normalize().getPath());
        when(request.getContextPath()).thenReturn("");
        // Without a user, getCookies stays unstubbed, and the mock returns null for it.
        if (user != null) {
            Cookie cookie = new Cookie(Constants.KEY_CURRENT_USER, URLEncoder.encode(user, "UTF-8"));
            when(request.getCookies()).thenReturn(new Cookie[]{cookie});
        }
        HttpServletResponse response = mock(HttpServletResponse.class);
        chain = mock(FilterChain.class);
        filter.doFilter(request, response, chain);
        return response;
    }

    private String user(int id, String root) {
        return "{\"id\":" + id + ",\"consoleRoot\":\"" + root + "\"}";
    }

    @Test
    public void withoutUserRedirectsToConsole() throws Exception {
        verify(visit("/index.do", null)).sendRedirect(consoleRoot);
        verify(visit("/index.do", "not json")).sendRedirect(consoleRoot);
        // Here chain holds only the mock from the second visit.
        verify(chain, never()).doFilter(any(), any());
    }

    @Test
    public void userOfAnotherConsoleIsLoggedOut() throws Exception {
        // A consoleRoot that differs from this console, or none at all, ends at the logout page.
        verify(visit("/index.do", user(1, "http://other/"))).sendRedirect(consoleRoot + "system/logout.do");
        verify(visit("/index.do", "{\"id\":1}")).sendRedirect(consoleRoot + "system/logout.do");
    }

    @Test
    public void permittedUserReachesPage() throws Exception {
        visit("/index.do", user(1, consoleRoot));
        verify(chain).doFilter(any(), any());
    }

    @Test
    public void refusedUserIsDenied() throws Exception {
        // User 3 is known but refused this page, so the filter redirects to the denied page.
        verify(visit("/index.do", user(3, consoleRoot))).sendRedirect(consoleRoot + "deniedPage.html");
        // The dot segment resolves to /index.do, so the public prefix does not let it through.
        verify(visit("/public/../index.do", user(3, consoleRoot))).sendRedirect(consoleRoot + "deniedPage.html");
    }

    @Test
    public void whitelistedPagesPassWithoutUser() throws Exception {
        // Each visit makes a new chain mock, so each verify checks that page alone.
        for (String uri : new String[]{"/public/a.do", "/open/a.do", "/help.do", "/doc/a.do", "/userSelect.do"}) {
            visit(uri, null);
            verify(chain).doFilter(any(), any());
        }
    }
}
