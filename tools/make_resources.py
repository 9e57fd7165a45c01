#!/usr/bin/env python3
"""Writes the game's runtime resources into src/main/resources/r/ from the readable values below.

Run from anywhere:  python3 tools/make_resources.py
Python 3, standard library only; the output is the same byte for byte on every run.
Layouts follow the readers in src/main/java/velmevio (ResourceLoader, StageController.loadUnitTypes,
UnitController.loadActionDefs, PlayerController.loadSkills, AchievementManager.loadEntries,
TextPanel.loadLabels, GameTimer.start, BattleScreen.loadDialogTexts/loadLevelNodes, ScriptRunner.loadScript,
MapLoader.loadMap, SpriteManager.loadSprite, MatrixFont.loadFont, Dialog/ScreenPainter image loads).
Pictures are plain-colour placeholders of the sizes the code draws from; sounds are silent.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'r')


def u8(v):
    return struct.pack('<B', v)


def u16(v):
    return struct.pack('<H', v)


def i32(v):
    return struct.pack('<i', v)


def fixed(text, size):
    """UTF-8 text NUL-padded to size bytes (the readers trim it)."""
    raw = text.encode('utf-8')
    assert len(raw) <= size, (text, size)
    return raw + b'\0' * (size - len(raw))


def str8(text):
    raw = text.encode('utf-8')
    assert len(raw) <= 255, text
    return u8(len(raw)) + raw


def str16(text):
    raw = text.encode('utf-8')
    return u16(len(raw)) + raw


def entry(payload):
    """One container entry of dat.pak, scp.pak and *.map: u16 LE length, then the payload."""
    assert len(payload) <= 0xFFFF
    return u16(len(payload)) + payload


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def png(width, height, pixel):
    """PNG of pixel(x, y) -> (r, g, b, a); colour type 6 (RGBA), 8 bits."""
    rows = b''.join(b'\0' + b''.join(bytes(pixel(x, y)) for x in range(width)) for y in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)
    header = struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', header) + chunk(b'IDAT', zlib.compress(rows, 9))
            + chunk(b'IEND', b''))


def fill(width, height, rgb, alpha=255):
    return png(width, height, lambda x, y: (rgb[0], rgb[1], rgb[2], alpha))


# ============================== dat.pak ==============================

# 0: the ending pages (u16 length each). '/' breaks a line.
ENDING = [
    '魔王倒下了，/笼罩大陆的黑暗/渐渐散去。',
    '精灵们回到了森林，/港口的船只/重新扬起了风帆。',
    '少年把剑收回剑鞘，/静静地望着/远方的天空。',
    '新的旅程，/正在前方等待着他。',
    '感谢您的游玩！/愿你的冒险/永不停止。',
]

# 1: the 76 unit types (32 bytes each: the reader skips a pad byte after flip). class: 1 enemy, 4 boss, 3 object/pickup, 5 shot or spell,
# 7 hero, 0 others. defense: damage category 0 or 1. reward: score when killed. team: 0 hero side,
# 1 enemy side. ranges in tile columns. flip 0: the pictures face right.
#        type: (name, class, defense, maxHp, reward, move, team, maxRange, minRange, flip)
UNITS = {
    0: ('卡迪', 7, 0, 300, 0, 4, 0, 1, 0, 0),
    1: ('绿史莱姆', 1, 0, 40, 10, 1, 1, 1, 0, 0),
    2: ('蓝史莱姆', 1, 0, 60, 12, 1, 1, 1, 0, 0),
    3: ('红史莱姆', 1, 0, 80, 15, 1, 1, 1, 0, 0),
    4: ('野狼', 1, 0, 40, 15, 3, 1, 1, 0, 0),
    5: ('灰狼', 1, 0, 90, 18, 3, 1, 1, 0, 0),
    6: ('狼王', 1, 0, 150, 30, 3, 1, 1, 0, 0),
    7: ('哥布林', 1, 0, 80, 15, 2, 1, 1, 0, 0),
    8: ('哥布林巫师', 1, 0, 70, 20, 1, 1, 6, 2, 0),
    9: ('骷髅兵', 1, 1, 90, 18, 2, 1, 1, 0, 0),
    10: ('骷髅弓手', 1, 1, 80, 20, 1, 1, 6, 2, 0),
    11: ('骷髅骑士', 1, 1, 140, 28, 2, 1, 1, 0, 0),
    12: ('蝙蝠', 1, 0, 50, 12, 3, 1, 1, 0, 0),
    13: ('吸血蝙蝠', 1, 0, 70, 16, 3, 1, 1, 0, 0),
    14: ('树精', 1, 0, 120, 22, 1, 1, 5, 1, 0),
    15: ('毒蘑菇', 1, 0, 60, 14, 1, 1, 4, 1, 0),
    16: ('石像怪', 1, 1, 160, 30, 1, 1, 4, 1, 0),
    17: ('沼泽蛙', 1, 0, 80, 16, 2, 1, 1, 0, 0),
    18: ('螃蟹兵', 1, 0, 100, 18, 1, 1, 1, 0, 0),
    19: ('海盗', 1, 0, 110, 20, 2, 1, 1, 0, 0),
    20: ('海盗炮手', 1, 0, 100, 22, 1, 1, 6, 2, 0),
    21: ('冰原熊', 1, 0, 180, 30, 2, 1, 1, 0, 0),
    22: ('雪人', 1, 0, 150, 26, 1, 1, 5, 1, 0),
    23: ('山贼', 1, 0, 130, 24, 2, 1, 1, 0, 0),
    24: ('暗影刺客', 1, 1, 120, 28, 3, 1, 1, 0, 0),
    25: ('黑骑士', 1, 1, 200, 35, 2, 1, 1, 0, 0),
    26: ('村民', 0, 0, 100, 0, 1, 0, 1, 0, 0),
    27: ('旅行商人', 0, 0, 100, 0, 1, 0, 1, 0, 0),
    28: ('小精灵', 0, 0, 100, 0, 2, 0, 1, 0, 0),
    29: ('城门守卫', 0, 0, 100, 0, 1, 0, 1, 0, 0),
    30: ('老人', 0, 0, 100, 0, 1, 0, 1, 0, 0),
    31: ('巨型史莱姆', 4, 0, 800, 200, 1, 1, 3, 0, 0),
    32: ('森林巨狼', 4, 0, 1000, 250, 3, 1, 3, 0, 0),
    33: ('沼泽魔女', 4, 1, 1200, 300, 1, 1, 6, 1, 0),
    34: ('海盗船长', 4, 0, 1400, 350, 2, 1, 3, 0, 0),
    35: ('冰霜巨人', 4, 0, 1600, 400, 1, 1, 3, 0, 0),
    36: ('火龙', 4, 1, 1800, 450, 2, 1, 6, 1, 0),
    37: ('魔王', 4, 1, 2000, 500, 2, 1, 4, 0, 0),
    38: ('木箱', 3, 0, 30, 0, 0, 0, 0, 0, 0),
    39: ('开关', 3, 0, 1, 0, 0, 0, 0, 0, 0),
    40: ('移动平台', 3, 0, 1, 0, 1, 0, 0, 0, 0),
    41: ('光之屏障', 3, 0, 50, 0, 0, 0, 0, 0, 0),
    42: ('尖刺陷阱', 3, 0, 1, 0, 0, 1, 0, 0, 0),
    43: ('石门', 3, 0, 1, 0, 0, 0, 0, 0, 0),
    44: ('左炮台', 3, 0, 1, 0, 0, 1, 6, 0, 0),
    45: ('右炮台', 3, 0, 1, 0, 0, 1, 6, 0, 0),
    46: ('落石', 3, 0, 1, 0, 4, 1, 0, 0, 0),
    47: ('幽灵', 1, 1, 90, 20, 2, 1, 1, 0, 0),
    48: ('压力板', 3, 0, 1, 0, 0, 0, 0, 0, 0),
    49: ('追踪弹', 5, 0, 1, 0, 4, 1, 0, 0, 0),
    50: ('光环', 5, 0, 1, 0, 0, 1, 0, 0, 0),
    51: ('魔法阵', 5, 0, 1, 0, 0, 1, 0, 0, 0),
    52: ('木桶', 0, 0, 200, 0, 0, 0, 0, 0, 0),
    53: ('飞鱼', 1, 0, 70, 16, 3, 1, 1, 0, 0),
    54: ('爆炸', 5, 0, 1, 0, 0, 1, 0, 0, 0),
    55: ('冲击波', 5, 0, 1, 0, 5, 1, 0, 0, 0),
    56: ('光束', 5, 0, 1, 0, 0, 1, 0, 0, 0),
    57: ('魔法球', 5, 0, 1, 0, 4, 1, 0, 0, 0),
    58: ('导弹', 5, 0, 1, 0, 5, 1, 0, 0, 0),
    59: ('斩击', 5, 0, 1, 0, 0, 1, 0, 0, 0),
    60: ('毒蜂', 1, 0, 60, 14, 2, 1, 1, 0, 0),
    61: ('召唤阵', 5, 0, 1, 0, 0, 1, 0, 0, 0),
    62: ('护盾', 5, 0, 100, 0, 0, 1, 0, 0, 0),
    63: ('光弹', 5, 0, 1, 0, 4, 1, 0, 0, 0),
    64: ('脉冲', 5, 0, 1, 0, 0, 1, 0, 0, 0),
    65: ('飞弹', 5, 0, 1, 0, 5, 1, 0, 0, 0),
    66: ('炸弹', 5, 0, 1, 0, 3, 1, 0, 0, 0),
    67: ('冲击', 5, 0, 1, 0, 0, 1, 0, 0, 0),
    68: ('推块', 3, 0, 1, 0, 1, 0, 0, 0, 0),
    69: ('机关人偶', 3, 0, 1, 0, 1, 0, 0, 0, 0),
    70: ('道具', 3, 0, 1, 0, 0, 0, 0, 0, 0),
    71: ('装饰', 3, 0, 1, 0, 0, 0, 0, 0, 0),
    72: ('暗黑法球', 5, 0, 1, 0, 3, 1, 0, 0, 0),
    73: ('浮游眼', 1, 0, 80, 18, 2, 1, 6, 2, 0),
    74: ('爬虫', 1, 0, 30, 14, 2, 1, 1, 0, 0),
    75: ('守护结界', 5, 0, 1, 0, 0, 1, 0, 0, 0),
}

# 2: 12 level labels: a 16-byte title (read and dropped) and a text.
RANKS = [
    ('新手', '刚刚踏上旅途的冒险者'),
    ('见习剑士', '开始学习战斗的技巧'),
    ('剑士', '已经能独当一面'),
    ('精英剑士', '剑法日渐纯熟'),
    ('骑士', '为守护而战的人'),
    ('圣骑士', '受到精灵祝福的骑士'),
    ('勇者', '敢于面对任何强敌'),
    ('英雄', '人们传颂着他的名字'),
    ('传说', '他的故事成为了传说'),
    ('剑圣', '剑术已达到巅峰'),
    ('守护者', '大陆和平的守护者'),
    ('救世主', '把光明带回了世界'),
]

# 3: the 58 items (reward id = index + 1): name[20], code = score points, kind = pose of entity_70.
ITEMS = [
    ('旅行日记', 100, '记录着旅途见闻的日记。'),
    ('古老地图', 100, '标出了隐藏道路的地图。'),
    ('生命之果', 100, '生命上限提高100。'),
    ('魔力结晶', 100, '魔法上限提高50。'),
    ('经验之书', 100, '读完后获得大量经验。'),
    ('银色怀表', 50, '某人遗失的重要物品。'),
    ('断剑', 50, '一把折断的古剑。'),
    ('蓝色羽毛', 50, '闪着微光的羽毛。'),
    ('旧船票', 50, '一张泛黄的船票。'),
    ('星之碎片', 50, '从天而降的星星碎片。'),
    ('小红药水', 5, '恢复20点生命。'),
    ('红药水', 8, '恢复30点生命。'),
    ('大红药水', 10, '恢复40点生命。'),
    ('面包', 3, '恢复15点生命。'),
    ('烤肉', 12, '恢复50点生命。'),
    ('生命药剂', 30, '恢复200点生命。'),
    ('神圣药剂', 40, '恢复300点生命。'),
    ('小蓝药水', 5, '恢复20点魔法。'),
    ('蓝药水', 15, '恢复80点魔法。'),
    ('大蓝药水', 25, '恢复140点魔法。'),
    ('混合药水', 25, '恢复生命和魔法。'),
    ('万能药水', 30, '大量恢复生命和魔法。'),
    ('果汁', 8, '恢复少量生命和魔法。'),
    ('神之甘露', 50, '恢复200点生命和魔法。'),
    ('治疗草药', 20, '恢复100点生命。'),
    ('魔力草药', 20, '恢复100点魔法。'),
    ('长生果', 25, '恢复130点生命。'),
    ('智慧果', 25, '恢复130点魔法。'),
    ('露水', 3, '恢复15点魔法。'),
    ('清泉水', 5, '恢复25点魔法。'),
    ('铜徽章', 10, '刻着花纹的铜徽章。'),
    ('银徽章', 20, '刻着花纹的银徽章。'),
    ('金徽章', 40, '刻着花纹的金徽章。'),
    ('风之石', 20, '蕴含风之力的石头。'),
    ('火之石', 20, '蕴含火之力的石头。'),
    ('水之石', 20, '蕴含水之力的石头。'),
    ('土之石', 30, '蕴含大地之力的石头。'),
    ('勇者之证', 10, '勇敢之人的证明。'),
    ('贤者之证', 20, '智慧之人的证明。'),
    ('王者之证', 30, '王者的证明。'),
    ('贝壳', 5, '海边捡到的贝壳。'),
    ('松果', 5, '森林里的松果。'),
    ('羽毛', 5, '普通的鸟羽毛。'),
    ('古钱币', 30, '很久以前的钱币。'),
    ('陶罐碎片', 10, '古老陶罐的碎片。'),
    ('琥珀', 20, '封着小虫的琥珀。'),
    ('水晶球', 30, '透明的水晶球。'),
    ('珍珠', 15, '圆润的珍珠。'),
    ('龙鳞', 50, '坚硬的龙鳞。'),
    ('魔法书页', 10, '写着咒语的书页。'),
    ('金色橡果', 30, '金光闪闪的橡果。'),
    ('森林钥匙', 60, '打开森林神殿的钥匙。'),
    ('平原钥匙', 60, '打开平原神殿的钥匙。'),
    ('沼泽钥匙', 60, '打开沼泽神殿的钥匙。'),
    ('江河钥匙', 60, '打开江河神殿的钥匙。'),
    ('港口钥匙', 60, '打开港口神殿的钥匙。'),
    ('复活羽毛', 80, '可以多复活一次。'),
    ('勇气勋章', 80, '授予真正勇士的勋章。'),
]

# 4: the hero's tables (reader PlayerController.loadSkills).
WEAPONS = ['灵刃', '魔枪', '鬼手']
# skill id: (name, kind (0 = hot slot, 2 = passive), text)
SKILLS = [
    ('疾风斩', 0, '向前方快速斩击。'),
    ('突刺', 0, '向前突进刺击敌人。'),
    ('回旋斩', 0, '旋转身体攻击周围。'),
    ('裂地斩', 0, '劈开地面震伤敌人。'),
    ('飞燕斩', 0, '跳起在空中斩击。'),
    ('连环斩', 0, '连续斩击多次。'),
    ('破甲斩', 0, '对普通敌人造成重伤。'),
    ('斩魂', 0, '对灵体敌人造成重伤。'),
    ('会心一击', 2, '有几率造成额外伤害。'),
    ('冰封之刃', 2, '有几率冻住敌人。'),
    ('速射', 0, '快速射出子弹。'),
    ('锐眼', 2, '提高会心一击的几率。'),
    ('穿透弹', 0, '子弹穿透多个敌人。'),
    ('爆裂弹', 0, '子弹命中后爆炸。'),
    ('散射', 0, '同时射出多发子弹。'),
    ('冰冻弹', 0, '子弹能冻住敌人。'),
    ('追踪弹', 0, '子弹自动追踪敌人。'),
    ('狙击', 0, '瞄准远处的敌人。'),
    ('弹药精通', 2, '射击消耗的魔法减少。'),
    ('火力强化', 2, '射击的威力提高。'),
    ('重拳', 0, '用力打出一拳。'),
    ('推掌', 0, '把敌人推向远处。'),
    ('旋风腿', 0, '旋转踢倒周围的敌人。'),
    ('震地', 0, '拍击地面震晕敌人。'),
    ('鬼手抓', 0, '抓住远处的敌人。'),
    ('连环拳', 0, '连续出拳攻击。'),
    ('气功波', 0, '放出一道气功波。'),
    ('怒吼', 2, '受到攻击时有几率反击。'),
    ('崩山击', 0, '全力一击打飞敌人。'),
    ('金刚之躯', 2, '受到的伤害减少。'),
]
ELVES = [
    ('火精灵', '攻击力'),
    ('水精灵', '魔法恢复'),
    ('风精灵', '得分加成'),
    ('土精灵', '生命吸收'),
    ('光精灵', '经验加成'),
]
ELF_COST = [1, 1, 2, 2, 3, 3]
ELF_BONUS = [0, 5, 10, 15, 20, 30]
ELF_CHANCE = [90, 80, 70, 60, 50]

# 5: the 50 achievements: title[30] and a description.
ACHIEVEMENTS = [
    ('初出茅庐', '完成第一次冒险。'),
    ('首战告捷', '第一次通过关卡。'),
    ('十连击', '达成10连击。'),
    ('王者之路', '收集10个王者之证。'),
    ('百折不挠', '挑战次数达到30次。'),
    ('身经百战', '战斗次数达到30次。'),
    ('收藏家', '收集30种物品。'),
    ('徽章大师', '收集足够的铜、银、金徽章。'),
    ('勇气之心', '收集100个勇者之证。'),
    ('王者风范', '第一次获得王者之证。'),
    ('龙之痕迹', '获得龙鳞。'),
    ('智慧之路', '收集10个贤者之证。'),
    ('神圣之力', '获得神圣药剂。'),
    ('初次召唤', '第一次召唤精灵。'),
    ('甘露之雨', '获得10瓶神之甘露。'),
    ('怀表的主人', '找到银色怀表。'),
    ('草原的英雄', '通过平原区域。'),
    ('折断的誓言', '找到断剑。'),
    ('沼泽征服者', '通过沼泽区域。'),
    ('蓝色的约定', '找到蓝色羽毛。'),
    ('江河守护者', '通过江河区域。'),
    ('远航之梦', '找到旧船票。'),
    ('港口的救星', '通过港口区域。'),
    ('星之愿望', '找到星之碎片。'),
    ('北海的勇士', '通过北海区域。'),
    ('五把钥匙', '集齐五把神殿钥匙。'),
    ('毫发无伤', '不受伤害通过关卡。'),
    ('完美通关', '完美地通过关卡。'),
    ('不靠道具', '不使用道具通过关卡。'),
    ('疾风', '180秒内通过关卡。'),
    ('神速', '180秒内通过困难关卡。'),
    ('快手', '210秒内通过关卡。'),
    ('八十连击', '达成80连击。'),
    ('二十连击', '达成20连击。'),
    ('五十连击', '达成50连击。'),
    ('风之收集者', '收集12个风之石。'),
    ('火之收集者', '收集12个火之石。'),
    ('水之收集者', '收集12个水之石。'),
    ('大地之力', '收集5个土之石。'),
    ('冒险五十小时', '游戏时间达到50小时。'),
    ('博学者', '收集50张魔法书页。'),
    ('古代的财宝', '获得古钱币。'),
    ('珍珠收藏家', '收集20颗珍珠。'),
    ('精灵大师', '把精灵培养到最高等级。'),
    ('绝境重生', '第一次复活。'),
    ('无需技能', '不使用技能通过关卡。'),
    ('长生不老', '收集15个长生果。'),
    ('药水爱好者', '收集12瓶小红药水。'),
    ('宝物猎人', '发现隐藏的宝物。'),
    ('传说的终点', '看到冒险的结局。'),
]

# 7: 20 loading tips.
TIPS = [
    '按4和6键左右移动。',
    '按2键跳起，在空中/再按一次可以连跳。',
    '按1或3键向左右斜跳。',
    '连按两次4或6键/可以快速冲刺。',
    '按*、0、#键/可以更换武器。',
    '按7、8、9键/使用设置好的技能。',
    '按右软键打开菜单。',
    '打倒所有敌人/才能进入下一关。',
    '连击越多，/得到的分数越多。',
    '武器经验可以/提升武器的等级。',
    '学会新技能后，/记得设置到快捷键上。',
    '使用技能会消耗魔法。',
    '红色药水恢复生命，/蓝色药水恢复魔法。',
    '收集物品可以/达成各种成就。',
    '用精灵石可以/培养精灵。',
    '培养精灵有时会失败，/不要灰心。',
    '找到钥匙可以打开/隐藏的神殿。',
    '神殿可以反复挑战。',
    '复活次数用完后/游戏就结束了。',
    '离开大地图时/游戏会自动保存。',
]

# 8: 13 hints, shown once when an item of the matching kind is found (GameTimer ids 0..12).
HINTS = [
    '得到了旅行日记！/可以在菜单里查看。',
    '得到了古老地图！/大地图上出现了新路。',
    '得到了生命之果！/生命上限提高了。',
    '得到了魔力结晶！/魔法上限提高了。',
    '得到了经验之书！/获得了大量经验。',
    '这是某人的重要物品，/把它带回去吧。',
    '得到了森林钥匙！/可以打开森林神殿了。',
    '得到了平原钥匙！/可以打开平原神殿了。',
    '得到了沼泽钥匙！/可以打开沼泽神殿了。',
    '得到了江河钥匙！/可以打开江河神殿了。',
    '得到了港口钥匙！/可以打开港口神殿了。',
    '得到了复活羽毛！/可以多复活一次。',
    '得到了勇气勋章！/你是真正的勇士。',
]


def dat_pak():
    e0 = b''.join(str16(t) for t in ENDING)
    assert len(ENDING) == 5

    e1 = b''
    for t in range(76):
        name, cls, defense, hp, reward, move, team, far, near, flip = UNITS[t]
        e1 += (fixed(name, 20) + u8(cls) + u8(defense) + u16(hp) + u16(reward) + u8(move) + u8(team)
               + u8(far) + u8(near) + u8(flip) + u8(0))
    assert len(e1) == 76 * 32

    e2 = b''.join(fixed(title, 16) + str8(text) for title, text in RANKS)
    assert len(RANKS) == 12

    e3 = b''.join(fixed(name, 20) + u16(points) + u8(i) + str8(text)
                  for i, (name, points, text) in enumerate(ITEMS))
    assert len(ITEMS) == 58

    e4 = b''
    for s, (name, kind, text) in enumerate(SKILLS):
        step = s % 10
        need = step // 2
        hint = '需要%s等级%d。' % (WEAPONS[s // 10], need + 1)
        e4 += fixed(name, 20) + u8(kind) + u8(need) + str8(text) + str8(hint)
        for level in range(3):
            if kind == 2:
                mp, cooldown = 0, 0
            else:
                mp, cooldown = 10 + 5 * step, 60 - 10 * level
            power = 20 + 5 * step + 15 * level
            rate = 10 + 5 * level
            duration = 100 + 50 * level
            bonus = 10 + 10 * level
            e4 += u16(mp) + u16(power) + u16(rate) + u16(duration) + u16(bonus) + u16(cooldown)
    assert len(SKILLS) == 30
    for w in range(3):
        for level in range(10):
            e4 += u16(10 + 5 * level) + u16(100 * (level + 1)) + u8(5 + level // 2)
    for e, (name, effect) in enumerate(ELVES):
        e4 += fixed(name, 20)
        for level in range(6):
            e4 += str8('尚未培养' if level == 0 else '%s+%d' % (effect, ELF_BONUS[level]))
        e4 += b''.join(u16(c) for c in ELF_COST) + b''.join(u16(b) for b in ELF_BONUS) + u8(ELF_CHANCE[e])

    e5 = b''.join(fixed(title, 30) + str8(text) for title, text in ACHIEVEMENTS)
    assert len(ACHIEVEMENTS) == 50

    e7 = b''.join(str8(t) for t in TIPS)
    assert len(TIPS) == 20

    e8 = b''.join(str8(t) for t in HINTS)
    assert len(HINTS) == 13

    return b''.join(entry(e) for e in [e0, e1, e2, e3, e4, e5, b'', e7, e8])


# ============================== scp.pak ==============================

NODES = 39                  # world-map nodes 0..37 and the tutorial 38
HERO_COL, GROUND_ROW = 6, 17
HERO = '少年魔王'           # the script's name for the hero; the unit table stores it as 卡迪 (StageController)


def command(opcode, args=(), text=''):
    raw = text.encode('utf-8')
    return i32(opcode) + i32(len(args)) + b''.join(i32(a) for a in args) + i32(len(raw)) + raw


def talk(*lines):
    """Talk: into the letterboxed view (opcode 39), the lines (20), back to the full view (39)."""
    return command(39) + b''.join(command(20, [], text) for text in lines) + command(39)


def script(node):
    """Label 1 (stage part 0): the hero placed, a talk line, the map's units of types 0..37 (opcode 43),
    a wait until no enemy is left (28), the end of the stage (44). The tutorial's opcode 44 resets the
    hero and moves him to map 0, where the same script goes on as the first stage (map 0's units
    come with the move)."""
    if node == 38:
        lines = ('练习模式：/先熟悉一下操作吧。', '按4、6键移动，/按确认键攻击！')
    else:
        lines = ('第%d关：/打倒所有的敌人！' % (node + 1),)
    data = (b'HO SCRIPT'
            + command(4, [1])
            + command(26, [], HERO)
            + command(42, [HERO_COL, GROUND_ROW, 0])       # on the ground, facing right
            + talk(*lines)
            + command(43)
            + command(28, [0])
            + command(44))
    if node == 38:
        data += talk('第1关：/打倒所有的敌人！') + command(28, [0]) + command(44)
    return data


# ============================== maps ==============================

TILE_SHEET = 100            # img2 id: 32x16, tile 0 ground, tile 1 wall
COLS, ROWS = 40, 20
EMPTY = 0xFFFF
WALKABLE, WALL, ENTRY = 1, 2, 10000
# (code, col, row): units of types 38..75 come with the map, types 0..37 with script opcode 43;
# 30000 + item id is a pickup.
TUTORIAL_ENTRIES = [
    (30012, 9, GROUND_ROW),     # red potion
    (4, 17, GROUND_ROW),        # wolf: waits until the hero comes in sight, then walks up and bites
]
STAGE_ENTRIES = [
    (42, 34, GROUND_ROW),       # spike trap far ahead, where no entry puts the hero: kills what steps on it
    (30057, 8, GROUND_ROW),     # revive feather
    (30012, 10, GROUND_ROW),    # red potion
    (4, 14, GROUND_ROW),        # wolf
    (74, 20, GROUND_ROW),       # crawler: hops about and bites
]


def map_entry(entries):
    data = u8(1) + u16(TILE_SHEET)
    # header: cols, rows, scaleX, scaleY, tileWidth, tileHeight, entryCount, 5 bytes pad
    data += bytes([COLS, ROWS, 1, 1, 16, 16, len(entries)]) + b'\0' * 5
    for row in range(ROWS):
        for col in range(COLS):
            if row >= GROUND_ROW:
                tile, attr = 0, WALKABLE if row == GROUND_ROW else WALL
                if (col, row) == (HERO_COL, GROUND_ROW):
                    attr = ENTRY                            # marker 0: where prepareBattle puts the hero
            elif col in (0, COLS - 1):
                tile, attr = 1, WALL
            else:
                tile, attr = EMPTY, 0
            # layer0[3] (tile in sheet), layer1[3] (sheet index), attribute, 2 bytes skipped
            data += u16(tile) + u16(EMPTY) + u16(EMPTY) + u16(0) * 3 + u16(attr) + u16(0)
    for code, col, row in entries:
        data += u16(code) + u16(col) + u16(row)
    return entry(data)


# ============================== sprites ==============================

# img2 ids of the sprite pictures: (width, height, colour); alpha 0 = transparent.
SPRITE_IMAGES = {
    1: (240, 320, (30, 40, 90)),      # title
    2: (24, 40, (190, 50, 50)),       # enemy
    3: (24, 40, (50, 100, 210)),      # hero
    4: (40, 56, (130, 20, 40)),       # boss
    5: (24, 40, (60, 160, 80)),       # other people
    6: (16, 16, (150, 110, 60)),      # object
    7: (12, 12, (250, 150, 30)),      # shot / spell
    8: (12, 12, (240, 220, 40)),      # pickup
    9: (16, 16, (255, 255, 200)),     # effect
    10: (16, 16, (120, 220, 255)),    # buff
    11: (64, 16, (110, 110, 120)),    # HUD and menus
    12: (12, 12, (60, 170, 60)),      # world-map node
    13: (14, 14, (250, 250, 250)),    # world-map current node
    14: (4, 4, None),                 # world-map route (transparent)
    15: (16, 16, (255, 255, 255)),    # emoticon
    16: (24, 24, (90, 200, 120)),     # elf
    17: (32, 32, (100, 220, 230)),    # hero skill
}
BODY, ATTACK = 0, 10        # checkHit: a box of kind <= 1 against a box of kind >= 10 (10 = light knock)

# family: (image, part (srcX, srcY, w, h, dstX, dstY), boxes [(kind, x, y, w, h)], poses, ticks per frame)
FAMILIES = {
    'title': (1, (0, 0, 240, 320, -120, -160), [], 64, 3),
    'enemy': (2, (0, 0, 24, 40, -12, -40), [(BODY, -10, -38, 20, 38), (ATTACK, -28, -34, 56, 30)], 64, 3),
    'hero': (3, (0, 0, 24, 40, -12, -40), [(BODY, -10, -38, 20, 38), (ATTACK, -28, -34, 56, 30)], 72, 3),
    'boss': (4, (0, 0, 40, 56, -20, -56), [(BODY, -18, -54, 36, 54), (ATTACK, -40, -50, 80, 46)], 64, 3),
    'people': (5, (0, 0, 24, 40, -12, -40), [(BODY, -10, -38, 20, 38), (ATTACK, -28, -34, 56, 30)], 64, 3),
    'object': (6, (0, 0, 16, 16, -8, -16), [(BODY, -8, -16, 16, 16), (ATTACK, -9, -17, 18, 18)], 64, 3),
    'shot': (7, (0, 0, 12, 12, -6, -6), [(BODY, -6, -6, 12, 12), (ATTACK, -8, -8, 16, 16)], 64, 3),
    'pickup': (8, (0, 0, 12, 12, -6, -12), [(BODY, -6, -12, 12, 12), (ATTACK, -7, -13, 14, 14)], 64, 3),
    'effect': (9, (0, 0, 16, 16, -8, -8), [], 64, 3),
    'buff': (10, (0, 0, 16, 16, -8, -8), [], 64, 3),
    'hud': (11, (0, 0, 16, 16, 0, 0), [], 64, 3),
    'node': (12, (0, 0, 12, 12, -6, -6), [], 64, 3),
    'here': (13, (0, 0, 14, 14, -7, -7), [], 64, 3),
    'route': (14, (0, 0, 4, 4, -2, -2), [], 64, 3),
    'emoticon': (15, (0, 0, 16, 16, -8, -16), [], 64, 3),
    'elf': (16, (0, 0, 24, 24, -12, -12), [], 64, 3),
    'skill': (17, (0, 0, 32, 32, -16, -32), [(BODY, -12, -30, 24, 30), (ATTACK, -32, -36, 64, 36)], 64, 3),
}
# Poses that differ from their family's: (family, pose) -> part. The HUD's pose 7 part is also the clip
# rectangle the menus read digits through from img2/278 (getDefaultBox).
SPECIAL_PARTS = {('hud', 7): (0, 0, 60, 9, 0, 0)}
SPECIAL_TICKS = {('title', 0): 12}          # the title's opening pose plays once, shortly

ENTITY_FAMILY = {}
for _t in list(range(1, 26)) + [47, 53, 60, 73, 74]:
    ENTITY_FAMILY[_t] = 'enemy'
for _t in range(31, 38):
    ENTITY_FAMILY[_t] = 'boss'
for _t in [27, 28, 29, 30, 52]:
    ENTITY_FAMILY[_t] = 'people'
for _t in list(range(38, 47)) + [48, 68, 69, 71]:
    ENTITY_FAMILY[_t] = 'object'
ENTITY_FAMILY[70] = 'pickup'
for _t in [49, 50, 51, 54, 55, 56, 57, 58, 59, 61, 62, 63, 64, 65, 66, 67, 72, 75]:
    ENTITY_FAMILY[_t] = 'shot'
assert sorted(ENTITY_FAMILY) == [t for t in range(1, 76) if t != 26]   # types 0 and 26 load no sprite

SPRITES = {'title_0': 'title', 'emoticon_0': 'emoticon'}
SPRITES.update(('entity_%d' % t, f) for t, f in ENTITY_FAMILY.items())
SPRITES.update(('hero_%d' % i, 'hero') for i in range(7))
# heroskill_<skill> on the stages, heroskill_<30 + skill> for the tutorial's fixed key grid
SPRITES.update(('heroskill_%d' % i, 'skill') for i in list(range(30)) + [30 + s for s in (0, 2, 5, 14, 13, 12, 21, 28, 25)])
SPRITES.update(('effect_%d' % i, 'effect') for i in range(8))
SPRITES.update(('buff_%d' % i, 'buff') for i in range(8))
SPRITES.update(('game_hotmenu_%d' % i, 'hud') for i in range(3))
SPRITES.update(('worldmap_%d' % i, f) for i, f in enumerate(['node', 'node', 'node', 'here', 'route']))
SPRITES.update(('pet_%d' % i, 'elf') for i in range(5))


# Frames a pose of the family has (1 if not listed): the behaviours act on frame numbers of a pose
# (the crawler hops on frame 1 and bites on frame 2, the shooters fire on frame 1 or 2).
FRAMES = {'enemy': 3, 'boss': 3}


def sprite(family):
    image, part, boxes, poses, ticks = FAMILIES[family]
    frames = FRAMES.get(family, 1)
    data = u8(1) + u16(image) + u16(0)                       # one picture, no extra block
    data += u8(poses)
    for pose in range(poses):
        sx, sy, w, h, dx, dy = SPECIAL_PARTS.get((family, pose), part)
        data += u8(frames)
        for frame in range(frames):
            data += u16(SPECIAL_TICKS.get((family, pose), ticks))
            data += u8(len(boxes)) + b''.join(u8(k) + i32(x) + i32(y) + i32(bw) + i32(bh) for k, x, y, bw, bh in boxes)
            # one part: picture 0, source rectangle, alpha 255 (plain), not mirrored, offset from the anchor
            data += u8(1) + u8(0) + i32(sx) + i32(sy) + i32(w) + i32(h) + u8(255) + u8(0) + i32(dx) + i32(dy)
    return data


# ============================== pictures ==============================

# img2 pictures the code draws: id -> (width, height, colour)
IMAGES = {
    100: None,                                 # tile sheet, drawn below
    153: (128, 48, (70, 120, 70)), 156: (128, 48, (90, 130, 90)), 158: (128, 48, (60, 90, 110)),
    161: (128, 48, (90, 70, 110)), 163: (128, 48, (120, 130, 150)), 166: (128, 48, (150, 140, 100)),
    184: (240, 96, (90, 150, 100)), 185: (240, 96, (70, 110, 160)), 186: (240, 96, (30, 50, 90)),
    187: (240, 96, (80, 40, 110)), 188: (240, 96, (80, 100, 160)), 189: (240, 96, (90, 70, 150)),
    190: (240, 96, (200, 190, 150)),
    214: (240, 320, (60, 110, 80)),            # world map
    225: (160, 60, (200, 160, 60)),            # logo, story picture
    226: (64, 196, (150, 90, 60)),             # main-menu strip: 60x14 rows at 14k, arrows at (16,147), (0,141)
    227: (48, 42, (150, 90, 60)),              # settings labels: 42x14 rows
    231: (48, 20, (220, 120, 40)),             # combo frame
    232: (100, 16, (250, 200, 60)),            # combo digits (width / 10 each)
    233: (70, 10, (250, 250, 250)), 234: (70, 10, (250, 120, 120)),    # score-popup digits
    252: (80, 12, (250, 250, 250)),            # digit strip
    268: (64, 20, (250, 220, 90)), 269: (64, 20, (250, 220, 90)), 271: (64, 20, (250, 220, 90)),
    272: (64, 20, (250, 220, 90)), 273: (64, 20, (250, 220, 90)),       # combo-milestone messages
    278: (60, 9, (250, 250, 250)),             # digit strip (menus read it through hud pose 7: 60x9)
    284: (48, 32, (200, 200, 220)),            # loading-panel picture
    290: (100, 14, (250, 250, 250)),           # "press a key" hint
    297: (34, 8, (250, 250, 250)),             # selection cursor
    300: (64, 20, (200, 170, 110)),            # pause-menu skill page
    319: (120, 20, (90, 60, 40)),              # world-map name banner
}
LOGO = {
    'bg.png': (240, 320, (20, 20, 30)),
    's0.png': (240, 20, (60, 60, 80)), 's1.png': (140, 30, (80, 80, 110)),
    'exit.png': (70, 20, (120, 60, 60)),
}
LOGO.update(('%d.png' % i, (44, 44, (40 + 25 * i, 90, 160))) for i in range(8))
LOGO.update(('0%d.png' % i, (40, 20, (90, 90, 120))) for i in range(4))


def tile_sheet():
    return png(32, 16, lambda x, y: (120, 80, 40, 255) if x < 16 else (100, 100, 110, 255))


# ============================== font ==============================

# /r/aa.kdmf: 12x12 glyphs (2 bytes a row); digits and space, and a box as the last glyph, which the
# font draws for every character it does not hold.
DIGITS = {
    '0': [' ### ', '#   #', '#  ##', '# # #', '##  #', '#   #', ' ### '],
    '1': ['  #  ', ' ##  ', '  #  ', '  #  ', '  #  ', '  #  ', ' ### '],
    '2': [' ### ', '#   #', '    #', '   # ', '  #  ', ' #   ', '#####'],
    '3': ['#####', '   # ', '  #  ', '   # ', '    #', '#   #', ' ### '],
    '4': ['   # ', '  ## ', ' # # ', '#  # ', '#####', '   # ', '   # '],
    '5': ['#####', '#    ', '#### ', '    #', '    #', '#   #', ' ### '],
    '6': ['  ## ', ' #   ', '#    ', '#### ', '#   #', '#   #', ' ### '],
    '7': ['#####', '    #', '   # ', '  #  ', ' #   ', ' #   ', ' #   '],
    '8': [' ### ', '#   #', '#   #', ' ### ', '#   #', '#   #', ' ### '],
    '9': [' ### ', '#   #', '#   #', ' ####', '    #', '   # ', ' ##  '],
}
BOX = ['#' * 10 if r in (0, 9) else '#' + ' ' * 8 + '#' for r in range(10)]


def glyph(rows, left, top):
    bits = [[0] * 16 for _ in range(12)]
    for r, line in enumerate(rows):
        for c, ch in enumerate(line):
            if ch == '#':
                bits[top + r][left + c] = 1
    return b''.join(bytes([int(''.join(map(str, row[:8])), 2), int(''.join(map(str, row[8:])), 2)]) for row in bits)


def font():
    chars = [' '] + sorted(DIGITS) + ['\u25a1']
    glyphs = [glyph([], 0, 0)] + [glyph(DIGITS[d], 3, 3) for d in sorted(DIGITS)] + [glyph(BOX, 1, 1)]
    data = bytes([12, 2]) + struct.pack('>H', len(chars)) + b''.join(struct.pack('>H', ord(c)) for c in chars)
    data += bytes([7, 13, 13])                 # advance: ASCII, others, unused
    return data + b''.join(glyphs)


# ============================== sound ==============================

def silent_midi(beats):
    """Format 0, one track: a tempo event, then the end of the track after `beats` quarter notes."""
    ticks = 96 * beats
    delta = bytes([0x80 | (ticks >> 7), ticks & 0x7F])
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + delta + b'\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


# ============================== main ==============================

def main():
    write('dat.pak', dat_pak())
    write('scp.pak', b''.join(entry(script(n)) for n in range(NODES)))
    for n in range(NODES):
        write('%d.map' % n, map_entry(TUTORIAL_ENTRIES if n == 38 else STAGE_ENTRIES))
    for name, family in sorted(SPRITES.items()):
        write(name + '.spr', sprite(family))
    for image, (w, h, rgb) in sorted(SPRITE_IMAGES.items()):
        write('img2/%d.png' % image, fill(w, h, rgb) if rgb else fill(w, h, (0, 0, 0), 0))
    for image, spec in sorted(IMAGES.items()):
        write('img2/%d.png' % image, tile_sheet() if spec is None else fill(*spec))
    write('img2/more.png', fill(120, 60, (110, 80, 60)))
    for name, spec in sorted(LOGO.items()):
        write('logo/' + name, fill(*spec))
    write('aa.kdmf', font())
    write('sound/title_bgm.mid', silent_midi(8))
    write('logo/G+.mid', silent_midi(4))


if __name__ == '__main__':
    main()
