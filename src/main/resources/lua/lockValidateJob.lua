-- 有效期时间组加锁. ARGV: 锁键, 锁值, 锁时长(秒). 0 加锁成功; 1 已被占用
if redis.call('SET', ARGV[1], ARGV[2], 'NX', 'EX', tonumber(ARGV[3])) then
    return 0
end
return 1
