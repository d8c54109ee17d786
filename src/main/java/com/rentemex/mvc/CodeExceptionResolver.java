package com.rentemex.mvc;

import org.springframework.stereotype.Component;

/**
 * 插件的出错回答，同com.selritra.plugins.code.CodeExceptionResolver（web.xml中的DispatcherServlet扫描本包时取用）
 */
@Component
public class CodeExceptionResolver extends com.selritra.plugins.code.CodeExceptionResolver {
}
