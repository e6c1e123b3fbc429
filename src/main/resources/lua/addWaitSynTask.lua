-- 图库待同步任务入队. ARGV: 图库id, 任务数据. 0 入队; 1 队列中已有全量任务, 不再入队
local waitKey = 'group_person_wait_syn_task:' .. ARGV[1]
for _, task in ipairs(redis.call('LRANGE', waitKey, 0, -1)) do
    if task == 'isAll' then
        return 1
    end
end
redis.call('RPUSH', waitKey, ARGV[2])
return 0
