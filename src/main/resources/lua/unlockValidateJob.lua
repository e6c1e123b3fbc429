-- 有效期时间组解锁. ARGV: 锁键, 锁值. 0 解锁成功; 1 锁不属于该值
if redis.call('GET', ARGV[1]) == ARGV[2] then
    redis.call('DEL', ARGV[1])
    return 0
end
return 1
