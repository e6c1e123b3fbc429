-- 取待同步队首任务写入队首数据. KEYS[1]: 图库id; ARGV: 图库id, 服务节点id, 全量阈值.
-- 0 已取出任务(待同步任务数达到阈值时合并为全量任务); 1 队列为空, 释放本节点的消费锁; 2 本节点未持有消费锁
local lockKey = KEYS[1] .. ':' .. ARGV[2]
if redis.call('EXISTS', lockKey) == 0 then
    return 2
end
local waitKey = 'group_person_wait_syn_task:' .. ARGV[1]
local size = redis.call('LLEN', waitKey)
if size == 0 then
    redis.call('DEL', lockKey)
    return 1
end
local task
if size >= tonumber(ARGV[3]) then
    task = 'isAll'
    redis.call('DEL', waitKey)
else
    task = redis.call('LPOP', waitKey)
end
redis.call('SET', 'group_person_syn_queue_head_data:' .. ARGV[1], task)
return 0
