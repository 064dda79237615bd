# new game: intro, the hero in town with his gold, the first quest, a look at the gate
17,很久以前，魔王的军队占据了北方的野外，村庄陷入了恐慌。年轻的勇者啊，去打败魔王，带回和平吧！,0
12,10,14,100
20,0
15,10,3,0,8
16
13,0,先去找村长问问情况吧。,0
22,10,3
21,1,勇者，来这里！
