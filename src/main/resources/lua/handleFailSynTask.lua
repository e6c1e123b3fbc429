-- 任务处理失败: 保留队首数据待重新处理; 本节点的消费锁改为失败标记, 不再续期, 到期后由异常检查任务重新消费.
-- ARGV: 图库id, 服务节点id. 0 已标记; 1 本节点未持有消费锁
local lockKey = ARGV[1] .. ':' .. ARGV[2]
if redis.call('GET', lockKey) ~= ARGV[2] then
    return 1
end
redis.call('SET', lockKey, 'failed', 'KEEPTTL')
return 0
