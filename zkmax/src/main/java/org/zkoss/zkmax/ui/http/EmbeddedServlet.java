/*
 * Answers GET requests with a JavaScript file bundled on the class path. The file is read fully
 * into memory and then written back as text/javascript. A read failure is logged and answered with
 * status 500.
 */
package org.zkoss.zkmax.ui.http;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the client script of the embedded apps.
 */
public class EmbeddedServlet extends HttpServlet {
    private static final Logger logger = LoggerFactory.getLogger(EmbeddedServlet.class);

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        // Reads the bundled script from the class path on every request; a class loader takes the
        // name without a leading "/".
        try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("web/js/zkmax/embedded/index.js");
             BufferedReader reader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(inputStream)))) {
            StringBuilder scriptContent = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so each line gets "\n" back. A file that
                // doesn't end with a newline gains one, and CRLF endings become LF.
                scriptContent.append(line).append("\n");
            }
            response.setContentType("text/javascript");
            response.getWriter().print(scriptContent);

        } catch (IOException e) {
            // Nothing is printed until reading has finished, so a read failure leaves the body
            // empty.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            logger.error("Internal Server Error occurred while processing the request.", e);
        }
    }
}
