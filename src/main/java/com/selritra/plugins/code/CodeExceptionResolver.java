package com.selritra.plugins.code;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.DefaultHandlerExceptionResolver;

/**
 * 插件的出错回答（web.xml中的DispatcherServlet扫描本包时取用）：内容不能编码（如EAN-13校验位不对、
 * 条形码类型不支持）时回答400和原因文字，缺少参数等其余请求错误照Spring的默认处理
 */
@Component
public class CodeExceptionResolver extends DefaultHandlerExceptionResolver {

    @Override
    protected ModelAndView doResolveException(HttpServletRequest request, HttpServletResponse response, Object handler,
                                              Exception ex) {
        if (!(ex instanceof IllegalArgumentException))
            return super.doResolveException(request, response, handler, ex);
        try {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.setContentType("text/plain;charset=UTF-8");
            response.getWriter().write(ex.getMessage() == null ? "内容不能编码" : ex.getMessage());
            response.getWriter().flush();
        } catch (Exception e) {
            logger.warn("Handling of [" + ex.getClass().getName() + "] resulted in exception", e);
        }
        return new ModelAndView();
    }
}
