/*
 * Serves each *.do request by rendering the Beetl HTML template with the same path. init builds
 * one template group rooted at the web application's real directory, and service then uses its
 * renderer for every request, so init must finish first.
 */
package cn.js.icode.spring.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.beetl.core.Configuration;
import org.beetl.core.GroupTemplate;
import org.beetl.core.resource.WebAppResourceLoader;
import org.beetl.ext.web.WebRender;

@WebServlet(urlPatterns = "*.do")
public class ViewServlet extends HttpServlet {
    private WebRender render;

    @Override
    public void init() throws ServletException {
        try {
            GroupTemplate gt = new GroupTemplate(new WebAppResourceLoader(getServletContext().getRealPath("/")), Configuration.defaultConfiguration());
            render = new WebRender(gt);
        } catch (IOException e) {
            // Rethrown so that the container does not put the servlet into service without a
            // renderer.
            throw new ServletException(e);
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) {
        // Set before rendering so the page goes out as UTF-8 HTML.
        response.setContentType("text/html;charset=UTF-8");
        String path = request.getServletPath();
        // Swaps the .do suffix for .html, e.g. /user/list.do renders /user/list.html; the *.do
        // mapping guarantees the suffix.
        render.render(path.substring(0, path.length() - ".do".length()) + ".html", request, response);
    }
}
