/*
 * Servlet whose lifecycle drives the platform: StarringStartUp.init runs when the container
 * initialises it, and StarringStartUp.shutdown runs on destroy. GET and POST requests get an empty
 * response.
 */
package com.seltaza.starring.init;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @Description: 初始化
 * 
 */

public class InitServlet extends HttpServlet {

	/**
	 * Servlet初始化时启动平台
	 */
	public void init() {
		StarringStartUp.init();
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) {

	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) {

	}

	@Override
	public void destroy() {
		// The platform is shut down before the servlet's own destroy runs.
		StarringStartUp.shutdown();
		super.destroy();
	}

}
