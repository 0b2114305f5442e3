-- KEYS[1]: 手机号当天发送次数(hash，字段为手机号)
-- ARGV[1]: 每日最大发送次数，ARGV[2]: 逗号分隔的手机号，ARGV[3]: 距当天结束的秒数
-- 返回当天发送次数已达上限的手机号，逗号分隔，没有时为空串
local maxCount = tonumber(ARGV[1])
local excludes = {}
for mobile in string.gmatch(ARGV[2], '[^,]+') do
    -- 加 0 读出次数，当天第一次发送前也建出计数，过期时间才能设上
    if redis.call('HINCRBY', KEYS[1], mobile, 0) >= maxCount then
        table.insert(excludes, mobile)
    end
end
redis.call('EXPIRE', KEYS[1], ARGV[3])
return table.concat(excludes, ',')
