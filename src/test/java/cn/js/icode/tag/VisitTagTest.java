/*
 * Renders a Beetl string template holding two visit tags and checks which tag bodies appear for
 * different users. The user is parsed from JSON and set as the currentUser attribute of a mocked
 * request. That request is bound as the template variable request.
 */
package cn.js.icode.tag;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import cn.js.icode.Console;
import cn.js.icode.common.config.Constants;

import com.alibaba.fastjson.JSON;

import javax.servlet.http.HttpServletRequest;

import org.beetl.core.Configuration;
import org.beetl.core.GroupTemplate;
import org.beetl.core.Template;
import org.beetl.core.resource.StringTemplateResourceLoader;
import org.junit.BeforeClass;
import org.junit.Test;

public class VisitTagTest {
    private static GroupTemplate gt;

    @BeforeClass
    public static void setUpClass() throws Exception {
        // The console server is started before any template renders.
        Console.start();
        gt = new GroupTemplate(new StringTemplateResourceLoader(), Configuration.defaultConfiguration());
    }

    private String render(String user) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        // A null user leaves the attribute null, as for a visitor who is not logged in.
        when(request.getAttribute(Constants.KEY_CURRENT_USER)).thenReturn(user == null ? null : JSON.parseObject(user));
        Template t = gt.getTemplate("<#visit url=\"/user/list.do\">list</#visit>|<#visit url=\"/report/view.do\">report</#visit>");
        t.binding("request", request);
        return t.render();
    }

    @Test
    public void showsOnlyPermittedBodies() {
        // User 1 sees both bodies and user 2 only the list. With no user neither body shows, so
        // only the separator remains.
        assertEquals("list|report", render("{\"id\":1}"));
        assertEquals("list|", render("{\"id\":2}"));
        assertEquals("|", render(null));
    }
}
