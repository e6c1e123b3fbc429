-- 任务处理成功: 删除队首数据并释放本节点的消费锁. ARGV: 图库id, 服务节点id. 0 成功; 1 本节点未持有消费锁
local lockKey = ARGV[1] .. ':' .. ARGV[2]
if redis.call('EXISTS', lockKey) == 0 then
    return 1
end
redis.call('DEL', 'group_person_syn_queue_head_data:' .. ARGV[1])
redis.call('DEL', lockKey)
return 0
