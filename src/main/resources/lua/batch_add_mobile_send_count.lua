-- KEYS[1]: 手机号当天发送次数(hash，字段为手机号)
-- ARGV[1]: 逗号分隔的手机号，每个次数加一
-- 返回累加的手机号个数
local count = 0
for mobile in string.gmatch(ARGV[1], '[^,]+') do
    redis.call('HINCRBY', KEYS[1], mobile, 1)
    count = count + 1
end
return count
