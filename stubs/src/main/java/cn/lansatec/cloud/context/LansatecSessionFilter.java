package cn.lansatec.cloud.context;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Stand-in for the platform gateway's session handling: the headers companyId, companyName,
 * userId and userName of each request become the session of the thread that serves it.
 */
@Component
public class LansatecSessionFilter extends OncePerRequestFilter {

    private final LansatecSessionContextHolder holder;

    public LansatecSessionFilter(LansatecSessionContextHolder holder) {
        this.holder = holder;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        holder.putSession(new LansatecSessionObject(new String[]{request.getHeader("userId"),
                request.getHeader("companyId"), request.getHeader("userName"), request.getHeader("companyName")}));
        try {
            chain.doFilter(request, response);
        } finally {
            holder.clear();
        }
    }
}
