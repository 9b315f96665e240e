"""Port data: scene animations and layout, ship types, cards, cities, cargo, ports, goods.

Scenes (the animation ids that cities, cards and scripts' startScene backgrounds name):
  0-3 the city views of cities 0-3, 4 guild, 5 tavern, 6 inn, 7 market, 8 bank, 9 harbour,
  10 shipyard.
Images of bin 'i' the port uses: 0-10 the scene pictures, 11 the scene lamp, 55 + code - 1 the card
and menu icons (codes below), 140 + portrait the portraits, 181 + icon the goods icons.
"""
from pack import Writer

# City ids 0-3 (cityNames.txt): 0 扬州 (home port), 1 明州, 2 泉州, 3 广州.
CITY_SCENES = [0, 1, 2, 3]
GUILD, TAVERN, INN, MARKET, BANK, HARBOUR, MENU, SHIPYARD, INFO = 1, 2, 4, 5, 6, 8, 9, 10, 22
# Card id -> (scene, portrait); the port menu and the info menu show the city's own scene.
CARD_PLACES = {GUILD: (4, 5), TAVERN: (5, 4), INN: (6, 6), MARKET: (7, 9), BANK: (8, 7),
               HARBOUR: (9, 8), SHIPYARD: (10, 10), MENU: (None, 0), INFO: (None, 0)}

# Menu option icon codes (image 55 + code - 1). The card ids are also the icons of the cards.
LEAVE = 7
NEWS, HIRE, REST, BUY, SELL, DEPOSIT, WITHDRAW, INVEST, SAIL, FOOD, UPGRADE, REPAIR, REPORT = (
    11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 23, 24)

# The card table, by card id: the icons of the building's options, in the order its mode reads
# selectedSlot (GameScreen.update: modes 32, 33, 34, 36, 37, 38 and 81).
CARD_OPTIONS = {
    GUILD: [REPORT, INVEST, DEPOSIT, WITHDRAW, LEAVE],   # mode 38: 84, 86, 87, 88, leave
    TAVERN: [NEWS, HIRE, LEAVE],                         # mode 32
    INN: [REST, LEAVE],                                  # mode 33
    MARKET: [BUY, SELL, LEAVE],                          # mode 34: 39, 40, leave
    BANK: [DEPOSIT, WITHDRAW, INVEST, LEAVE],            # mode 36: 87, 88, 86, leave
    HARBOUR: [SAIL, FOOD, LEAVE],                        # mode 37: sea, 57, leave
    SHIPYARD: [UPGRADE, REPAIR, LEAVE],                  # mode 81: 82, repair, leave
}
CARD_COUNT = 23

# Per city: price column, tile x, y on the sea map, stat seeds (industry, commerce; stat =
# seed * 128, commerce gives the buy rows: up to 500 one, 1500 two, 5000 three, more four), the
# cards shown (at most 8) and the four goods it makes (sold at half price there).
CITIES = [
    (0, 12, 10, 5, 40, [GUILD, TAVERN, MARKET, BANK, HARBOUR, SHIPYARD, MENU, INFO], [3, 0, 7, 2]),
    (1, 40, 8, 4, 20, [GUILD, TAVERN, INN, MARKET, HARBOUR, SHIPYARD, MENU, INFO], [1, 2, 0, 7]),
    (2, 30, 30, 6, 12, [GUILD, TAVERN, INN, MARKET, BANK, HARBOUR, MENU, INFO], [1, 4, 6, 2]),
    (3, 12, 44, 3, 8, [GUILD, TAVERN, INN, MARKET, BANK, HARBOUR, SHIPYARD, MENU], [4, 5, 6, 3]),
]

# Goods (goodsNames.txt): icon, then the base price in each city's price column 0-3 (columns 4
# and 5 repeat 0 and 1). Each goods costs least where it is made and sells for more elsewhere.
GOODS = [
    (0, [80, 90, 150, 170]),     # 丝绸, made in 0, 1
    (1, [140, 60, 70, 130]),     # 瓷器, 1, 2
    (2, [40, 35, 45, 75]),       # 茶叶, 0, 1, 2
    (3, [20, 40, 40, 25]),       # 盐, 0, 3
    (4, [200, 210, 120, 110]),   # 香料, 2, 3
    (5, [300, 320, 280, 180]),   # 象牙, 3
    (6, [260, 280, 150, 160]),   # 珍珠, 2, 3
    (7, [60, 70, 110, 120]),     # 药材, 0, 1
]

# Ship types: level caps of the four upgrade kinds (0 hull, 1 crew, 2 weight, 3 firepower); a
# bought bonus may add up to half the cap.
SHIPS = [(100, 40, 200, 20), (160, 60, 300, 30), (240, 90, 450, 45)]

# A new game: gold, deposit, food, crew, ship type, then the date (year, month, day from 0, and
# the two counters).
START = [3000, 0, 50, 20, 0, 693, 1, 0, 0, 0]

# Score needed to leave each rank 0-7.
THRESHOLDS = [100, 300, 600, 1000, 1500, 2100, 2800, 3600]

SCENE_COUNT = 11
LAMP = 11


def animations():
    # Animation count, total frame bytes, (frame count, offset) per animation, then the frames'
    # layout groups and a second block of the same size. Scene s shows group 2s (its picture) for
    # four frames, then group 2s + 1 (the picture and a lamp) for four.
    frames = []
    w = Writer().byte(SCENE_COUNT).short(SCENE_COUNT * 8)
    for s in range(SCENE_COUNT):
        w.byte(8, len(frames))
        frames += [2 * s] * 4 + [2 * s + 1] * 4
    return w.byte(*frames).byte(*[0] * len(frames)).data


def layout():
    # Tables (none), groups (five byte columns, the last the part count, and a first-entry short
    # each), list entries (1-based image, x and y from 45, 115, transform).
    parts = []
    groups = []
    for s in range(SCENE_COUNT):
        for lamp in (False, True):
            groups.append((len(parts), 2 if lamp else 1))
            parts.append((s + 1, -40, -45, 0))
            if lamp:
                parts.append((LAMP + 1, 120, -20, 0))
    w = Writer().ubyte(0).ubyte(len(groups))
    for _ in range(4):
        w.byte(*[0] * len(groups))
    w.byte(*[n for _, n in groups]).short(*[first for first, _ in groups])
    w.ushort(len(parts))
    for column in range(4):
        w.byte(*[p[column] for p in parts])
    return w.data


def ships():
    # Fleet.loadShips: type count, then four caps a type.
    w = Writer().byte(len(SHIPS))
    for caps in SHIPS:
        w.short(*caps)
    return w.data


def cards():
    # Card count, then 8 option icon codes a card, indexed by card id.
    w = Writer().short(CARD_COUNT)
    for card in range(CARD_COUNT):
        options = CARD_OPTIONS.get(card, [])
        w.byte(*(options + [0] * (8 - len(options))))
    return w.data


def cities():
    # City count, then 31 bytes a city: price column, scene, tile x, y, two stat seeds, 0, eight
    # card ids, their scenes, their portraits.
    w = Writer().short(len(CITIES))
    for city, (column, x, y, industry, commerce, shown, _) in enumerate(CITIES):
        shown = shown + [0] * (8 - len(shown))
        scenes = [CARD_PLACES[c][0] if c else 0 for c in shown]
        scenes = [CITY_SCENES[city] if s is None else s for s in scenes]
        portraits = [CARD_PLACES[c][1] if c else 0 for c in shown]
        w.byte(column, CITY_SCENES[city], x, y, industry, commerce, 0, *shown, *scenes, *portraits)
    return w.data


def cargo():
    # Fleet.loadCargo: the new game's start values, ints.
    return Writer().byte(len(START)).int(*START).data


def ports():
    # Fleet.loadPorts: the rank thresholds, ints.
    return Writer().byte(len(THRESHOLDS)).int(*THRESHOLDS).data


def catalog():
    # Goods count, city count, per goods its icon and six price columns, then four goods a city.
    w = Writer().short(len(GOODS)).short(len(CITIES))
    for icon, prices in GOODS:
        w.byte(icon).short(*(prices + prices[:2]))
    for city in CITIES:
        w.byte(*city[6])
    return w.data
