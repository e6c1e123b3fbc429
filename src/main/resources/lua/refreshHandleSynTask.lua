-- 刷新本节点持有的消费锁过期时间. ARGV: 服务节点id, 锁时长(秒). 返回刷新结果文本
local count = 0
for _, lockKey in ipairs(redis.call('KEYS', '*:' .. ARGV[1])) do
    if redis.call('TYPE', lockKey).ok == 'string' and redis.call('GET', lockKey) == ARGV[1] then
        redis.call('EXPIRE', lockKey, tonumber(ARGV[2]))
        count = count + 1
    end
end
return 'refreshed ' .. count
