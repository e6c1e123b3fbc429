-- 加锁消费图库. ARGV: 图库id, 服务节点id, 锁时长(秒). 锁键为 图库id:节点id. 0 加锁成功; 1 已有节点消费
if #redis.call('KEYS', ARGV[1] .. ':*') > 0 then
    return 1
end
redis.call('SET', ARGV[1] .. ':' .. ARGV[2], ARGV[2], 'EX', tonumber(ARGV[3]))
return 0
