/*
 * Declares eight Redis Lua script beans for the image-store person sync queue, its consume lock
 * and the validity-period job lock. Each one is built by script() from classpath lua/<name>.lua
 * and typed to return a String. A bean's method name and its file name must stay in step:
 * addWaitSynTaskRedisScript loads lua/addWaitSynTask.lua.
 */
package cn.lansatec.service.organization.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.redis.core.script.DefaultRedisScript;

/**
 * @Description : 图库人员同步队列、消费锁及有效期任务锁的 Redis 脚本, 脚本见 classpath:lua/
 */
@Configuration
public class GroupPersonSynRedisScriptConfig {

    @Bean
    public DefaultRedisScript<String> addWaitSynTaskRedisScript() {
        return script("addWaitSynTask");
    }

    @Bean
    public DefaultRedisScript<String> lockHandleSynTaskRedisScript() {
        return script("lockHandleSynTask");
    }

    @Bean
    public DefaultRedisScript<String> lockHeadSynTaskRedisScript() {
        return script("lockHeadSynTask");
    }

    @Bean
    public DefaultRedisScript<String> handleSuccessSynTaskRedisScript() {
        return script("handleSuccessSynTask");
    }

    @Bean
    public DefaultRedisScript<String> handleFailSynTaskRedisScript() {
        return script("handleFailSynTask");
    }

    @Bean
    public DefaultRedisScript<String> refreshHandleSynTaskRedisScript() {
        return script("refreshHandleSynTask");
    }

    @Bean
    public DefaultRedisScript<String> lockValidateJobRedisScript() {
        return script("lockValidateJob");
    }

    @Bean
    public DefaultRedisScript<String> unlockValidateJobRedisScript() {
        return script("unlockValidateJob");
    }

    /**
     * Shared factory, so every bean uses the same lua/ folder and result type. Each call builds a
     * new DefaultRedisScript, so the beans stay independent.
     */
    private DefaultRedisScript<String> script(String name) {
        DefaultRedisScript<String> script = new DefaultRedisScript<>();
        script.setLocation(new ClassPathResource("lua/" + name + ".lua"));
        // A String result type makes script execution return the reply as a String.
        script.setResultType(String.class);
        return script;
    }
}
